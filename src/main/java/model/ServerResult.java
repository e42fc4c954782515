/*
 * Extends BaseResult with the fields of a server reply and turns them into one of three status
 * codes. getStatus reads the inherited ok flag and message plus sessionId. isSuccess checks the
 * separate success string against ReportConfig.SUCCESS_FLAG, so the two can disagree.
 */
package model;

import config.ReportConfig;
import util.StringUtils;

/**
 * 会话服务请求返回的结果类
 */
public class ServerResult extends BaseResult{
	/** 默认的成功返回码 */
	public static final String SUCCESS_CODE = "SUCCESS";
	
	/** appkey错误信息码 */
	public static final String APPKEY_ERROR_CODE = "APPKEY_ERROR";

	/** 状态码 */
	public static final int STATUS_OK = 1;
	/** 失败码 */
	public static final int STATUS_FAILED = 2;
	/** appkey错误 */
	public static final int STATUS_APPKEY_ERROR = 3;

	/** 成功标志，"1"表示成功 */
	public String success;
	/** 返回数据 */
	public String data = "";
	/** 返回码 */
	public String code;
	/** 签名 */
	public String signature;
	/** 额外的信息 */
	public String extra;
	/** 描述信息 */
	public String reason;
	/** 备注 */
	public String remark;
	/** 随机数 */
	public String nonce;
	/** session的id */
	public String sessionId;

	public void setData(String data) {
		this.data = data;
	}

	public String getData() {
		return data;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	// 获取返回值状态
	public int getStatus() {
		// Example: ok true with an empty sessionId gives STATUS_FAILED (2), and with a session id
		// gives STATUS_OK (1). ok false with message APPKEY_ERROR gives STATUS_APPKEY_ERROR (3),
		// and any other message gives 2. The app key check compares message, not code.
		if (this.ok) {
			// 没有session的id视为失败
			if (StringUtils.isEmpty(sessionId)) {
				return STATUS_FAILED;
			}// 正常会话
			else {
				return STATUS_OK;
			}
		}
		// appkey不正确
		if (APPKEY_ERROR_CODE.equals(message)) {
			return STATUS_APPKEY_ERROR;
		}
		else {
			return STATUS_FAILED;
		}
	}

	public void setNonce(String nonce) {
		this.nonce = nonce;
	}

	public void setSuccess(String success) {
		this.success = success;
	}

	public boolean isSuccess() {
		return ReportConfig.SUCCESS_FLAG.equals(success);
	}

	public String getCode() {
		// A missing code reads as "0".
		if (code == null) {
			return "0";
		}
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getNonce() {
		return nonce;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public String getSuccess() {
		return success;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getSignature() {
		return signature;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getExtra() {
		return extra;
	}

	public String getReason() {
		return reason;
	}

	public String getRemark() {
		return remark;
	}
	
	
}
