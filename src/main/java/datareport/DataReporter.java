package datareport;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

import org.json.JSONException;

/**
 * 数据上报接口
 */
public interface DataReporter {

    /** 上报数据，超时返回null */
    DataReportResult reportData(DataReportRequest request) throws InterruptedException;

    /** 上报日志，成功返回true */
    boolean sendJson(String log) throws JSONException;
}
