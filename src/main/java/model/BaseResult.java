/*
 * Holds a success flag and a message for a call result; ServerResult.getStatus reads both to pick
 * a status code.
 */
package model;

/**
 * 接口调用结果封装类
 */
public class BaseResult {
	/**是否成功*/
	public boolean ok = false;
	/**返回描述信息*/
	public String message = "";
	
	public void setMessage(String message) {
		this.message = message;
	}
	public void setOk(boolean ok) {
		this.ok = ok;
	}
	public boolean isOk() {
		return ok;
	}
	public String getMessage() {
		return message;
	}
}
