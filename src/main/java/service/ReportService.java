package service;

import model.RequestInfo;
import model.ServerResult;

import org.json.JSONException;

/**
 * 数据上报业务接口
 */
public interface ReportService {

    /** 发送请求，返回业务结果 */
    ServerResult sendRequest(RequestInfo info) throws InterruptedException;

    /** 上报日志，成功返回true */
    boolean sendJson(String log) throws JSONException;
}
