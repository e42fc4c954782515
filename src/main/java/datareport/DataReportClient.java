/*
 * Sends report data and log JSON through two RPC proxies. The private constructor obtains both
 * once from a single service built with the app key. reportData hands the request to a ReportTask
 * on a new thread, then polls the static lastResult, which the task fills, until a result appears
 * or the timeout passes. sendJson calls its proxy on the caller's thread and reads the success
 * field of the JSON reply. Only one instance exists, created by getInstance.
 */
package datareport;

import android.content.Context;

import com.alipay.android.phone.mrpc.core.aa_2;
import com.alipay.android.phone.mrpc.core.h_2;
import com.alipay.android.phone.mrpc.core.w_2;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

import config.ReportConfig;
import util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 调用远程服务的client
 */
public class DataReportClient implements DataReporter {
    private static DataReportClient instance; // 单例

    /**
     * Written by ReportTask's thread and polled by reportData; volatile makes the worker's write
     * visible to the waiting thread.
     */
    static volatile DataReportResult lastResult; // 记录上一次结果
    private w_2 rpcService = null; // rpc服务
    private com.alipay.tscenter.biz.rpc.a.a_2 reportRpc = null; // 上报日志用的rpc
    com.alipay.tscenter.biz.rpc.report.general.a_2 dataReportRpc = null; // 上报数据的rpc

    /** 单例方法 */
    public static synchronized DataReportClient getInstance(Context context,
	    String appKey) {
        // The instance is built on the first call only, so the context and appKey of later calls
        // are ignored.
        if (instance == null) {
            instance = new DataReportClient(context, appKey);
        }
        return instance;
    }

    /**
     * 私有方法一些初始化的配置
     * 
     * @param context
     * @param appKey
     */
    private DataReportClient(Context context, String appKey) {
        aa_2 rpcParams = new aa_2();
        rpcParams.a(appKey);
        // 初始化rpc服务 (这个服务可以有多个rpc需要调用)
        rpcService = new h_2(context);
        // 获取rpc代理
        reportRpc = rpcService
                .a(com.alipay.tscenter.biz.rpc.a.a_2.class, rpcParams);
        /** 上报数据的rpc */
        dataReportRpc = rpcService
                .a(com.alipay.tscenter.biz.rpc.report.general.a_2.class, rpcParams);
    }

    @Override
    public synchronized DataReportResult reportData(DataReportRequest request)
	    throws InterruptedException {
        if (request == null) {
            return null;
        }

        if (dataReportRpc != null) {
            // Cleared first so that the loop below waits for this request's result and not an
            // earlier one.
            lastResult = null;
            // 新启动线程上报静态数据，这样不会阻塞
            new Thread(new ReportTask(this, request)).start();
            // 等待返回，超时返回null
            for (int i = ReportConfig.TIMEOUT_MS; lastResult == null
                    && i >= 0; i -= 50) {
                Thread.sleep(50);
            }
        }
        return lastResult;
    }

    @Override
    public boolean sendJson(String log) throws JSONException {
        if (StringUtils.isEmpty(log)) {
            return false;
        }
        String result = null;
        boolean createResult = false;
        if (reportRpc != null) {
            try {
                result = reportRpc.a(StringUtils.normalize(log));
            } catch (Throwable e) {
            }
            // Any Throwable from the call leaves result empty, which gives false. A reply that is
            // not valid JSON throws JSONException to the caller.
            if (!StringUtils.isEmpty(result)) {
                JSONObject json = new JSONObject(result);
                if ((Boolean) json.get("success")) {
                    createResult = true;
                }
            }
        }
        return createResult;
    }
}
