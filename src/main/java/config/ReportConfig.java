package config;

/**
 * 配置类
 */
public class ReportConfig {
    /** 上报过程的超时时间(单位：毫秒)*/
    public static final int TIMEOUT_MS = 300000;
    /**接口成功常量*/
    public static final String SUCCESS_FLAG = "1";
}
