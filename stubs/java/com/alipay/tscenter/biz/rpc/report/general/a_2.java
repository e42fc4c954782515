// Stand-in for the Alipay data report RPC interface (not served).
package com.alipay.tscenter.biz.rpc.report.general;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

public interface a_2 {
    /** Reports the request's data. */
    DataReportResult a(DataReportRequest request);
}
