/*
 * Plain settings holder with four private fields and no methods.
 */
package com.q1.sdk.apm.base;

public class ConfigBuilder {

    private int ableOkHttp;//是否启用okHttp监控
    private int logLevel;//打印的日志级别
    private boolean mLogcat = false;//是否控制台打印日志
    private String reporterUrl; //事件上报地址

}
