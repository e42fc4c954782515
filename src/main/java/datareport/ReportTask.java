/*
 * Runs one report request on a worker thread and publishes the outcome in
 * DataReportClient.lastResult, where reportData is polling for it.
 */
package datareport;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

import util.StringUtils;

/**
 * 上传数据的任务
 */

class ReportTask implements Runnable {
	final DataReportRequest request;
	final DataReportClient owner; // 上报数据的对象

	ReportTask(DataReportClient owner, DataReportRequest request) {
		this.owner = owner;
		this.request = request;
	}

	@Override
	public void run() {
		try {
			DataReportClient.lastResult = owner.dataReportRpc.a(request);
		} catch (Throwable e) {
			DataReportClient.lastResult = new DataReportResult();
			DataReportClient.lastResult.success = false;
			DataReportClient.lastResult.resultCode = "static data rpc upload error, "
					+ StringUtils.getErrorMessage(e);
			StringUtils.getErrorMessage(e);
		}
	}

}
