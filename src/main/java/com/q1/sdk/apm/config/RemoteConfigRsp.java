package com.q1.sdk.apm.config;

/**
 * The remote config answer; see GlobalConfig.defaultConfig for its format.
 */
public class RemoteConfigRsp {
    public ConfigBean result;
}
