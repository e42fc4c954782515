package datareport;

import android.content.Context;

import service.ReportService;
import service.ReportServiceImpl;

/**
 * 创建数据上报业务实现类的工厂 <br>
 * <p>
 * 创建各种实现类的方法集合
 * </p>
 */
public class DataReportFactory {

	/**
	 * 通过参数创建{@link DataReporter}实现类对象
	 * @param context
	 *            {@link Context} 上下文环境
	 * @param appKey
	 *            应用key
	 */
	public static DataReporter createReporter(Context context, String appKey) {
		// A null context gives null. Otherwise the shared client is returned, and an appKey after
		// the first one is ignored.
		if (context == null) {
			return null;
		}
		// 创建业务实现对象
		return DataReportClient.getInstance(context, appKey);
	}
	
	public static String defaultValue() {
		return null;
	}

	/**
	 * 创建数据上报业务对象.
	 * 
	 * @param context 创建服务的上下文
	 * @param appKey 应用key
	 */
	public static ReportService createDataService(Context context, String appKey) {
		// A null context gives null. Otherwise the single shared service is returned.
		if (context == null) {
			return null;
		}
		// 创建业务实现对象
		return ReportServiceImpl.getInstance(context, appKey);
	}
}
