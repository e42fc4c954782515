/*
 * Carries the fields of one report request as plain properties. The app id, device id, user id and
 * version are stored exactly as set and passed through StringUtils.restore only when read. The
 * other fields come back unchanged.
 */
package model;

import java.util.HashMap;
import java.util.Map;

import util.StringUtils;

/**
 * 请求参数类
 */
public class RequestInfo {
	/** 应用appid */
	private String appId;
	
	/** 设备ID */
	private String deviceId;
	/** 用户ID */
	private String userId;
	/** 版本 */
	private String version;
	/** 发送的参数 */
	private Map<String, String> params;

	/** 渠道 */
	private String channel;

	/** 签名 */
	private String sign;
	/** 时间戳 */
	private String timestamp;
	
	/** 随机数 */
	private String nonce;
	/** 令牌 */
	private String token; 
	

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * 设置参数
	 */
	public void setParams(Map<String, String> params) {
		this.params = params;
	}
	
	public String getAppId() {
		return StringUtils.restore(appId);
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getDeviceId() {
		return StringUtils.restore(deviceId);
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getUserId() {
		return StringUtils.restore(userId);
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	public String getVersion() {
		return StringUtils.restore(version);
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Map<String, String> getParams() {
		// When no map was set, a new empty HashMap is returned on each call and is not stored, so
		// entries put into it are lost. Once setParams has run, the caller's own map is returned.
		if(params == null){
			return new HashMap<String, String>();
		}
		return params;
	}

	/**
	 * 设置渠道
	 */
	public void setChannel(String channel) {
		this.channel = channel;
	}

	/**
	 * 获取渠道
	 */
	public String getChannel() {
		return channel;
	}

	/**
	 * 设置签名
	 */
	public void setSign(String sign) {
		this.sign = sign;
	}

	/**
	 * 获取签名
	 */
	public String getSign() {
		return sign;
	}

	/**
	 * 设置时间戳
	 */
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * 获取时间戳
	 */
	public String getTimestamp() {
		return timestamp;
	}

	/** 设置随机数 */
	public void setNonce(String nonce) {
		this.nonce = nonce;
	}

	/**
	 * 获取随机数
	 */
	public String getNonce() {
		return nonce;
	}
}
