/*
 * Serves report calls through one shared DataReporter. getInstance creates it and the service on
 * the first call with a non-null context. sendRequest converts a RequestInfo with
 * RequestConverter, passes it to reportData and converts the reply back, while sendJson forwards
 * log text unchanged.
 */
package service;

import datareport.DataReportFactory;
import datareport.DataReporter;
import model.RequestConverter;
import model.RequestInfo;
import model.ServerResult;

import android.content.Context;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;

import org.json.JSONException;

/**
 * 数据上报业务逻辑层
 */
public class ReportServiceImpl implements ReportService {
    private static ReportService service;
    private static DataReporter dataReportClient;

    /**
     * 单例方法
     * <p>
     * 创建初始化增加依赖配置
     * </p>
     * 
     */
    public static ReportService getInstance(Context context, String appKey) {
        if (context == null) {
            return null;
        }
        // The reporter is only created here, so later calls keep the first appKey.
        if (service == null) {
            dataReportClient = DataReportFactory
                    .createReporter(context, appKey);
            service = new ReportServiceImpl();
        }
        return service;
    }

    /**
     * reportData can return null after its timeout, and toServerResult then receives that null.
     */
    @Override
    public ServerResult sendRequest(RequestInfo info)
        throws InterruptedException {
        // 把请求类转换成rpc接口需要的参数类
        DataReportRequest request = RequestConverter.toRequest(info);
        // 把rpc接口会返回的类转换成业务能看懂的类(model下)
        return RequestConverter.toServerResult(dataReportClient
                .reportData(request));
    }

    @Override
    public boolean sendJson(String log) throws JSONException {
        return dataReportClient.sendJson(log);
    }

}
