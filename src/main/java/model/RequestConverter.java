/*
 * Copies request fields one by one into the RPC request, and maps the RPC result back into a
 * ServerResult; both static methods keep no state.
 */
package model;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

import config.ReportConfig;

/**
 * 业务类与rpc接口类之间的转换
 */
public class RequestConverter {

	/** 把请求类转换成rpc接口需要的参数类 */
	public static DataReportRequest toRequest(RequestInfo info) {
		if (info == null) {
			return null;
		}
		DataReportRequest request = new DataReportRequest();
		request.appId = info.getAppId();
		request.deviceId = info.getDeviceId();
		request.userId = info.getUserId();
		request.version = info.getVersion();
		request.channel = info.getChannel();
		request.sign = info.getSign();
		request.timestamp = info.getTimestamp();
		request.nonce = info.getNonce();
		request.token = info.getToken();
		request.params = info.getParams();
		return request;
	}

	/** 把rpc接口返回的类转换成业务结果，没有返回(超时)视为失败 */
	public static ServerResult toServerResult(DataReportResult result) {
		ServerResult serverResult = new ServerResult();
		if (result == null) {
			return serverResult;
		}
		serverResult.setOk(result.success);
		// A successful result carries ReportConfig.SUCCESS_FLAG and any other "0". The result code
		// also serves as the message, which is left unset when the code is null.
		serverResult.setSuccess(result.success ? ReportConfig.SUCCESS_FLAG : "0");
		serverResult.setCode(result.resultCode);
		if (result.resultCode != null) {
			serverResult.setMessage(result.resultCode);
		}
		return serverResult;
	}
}
