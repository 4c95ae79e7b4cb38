package com.q1.sdk.apm.bean;

/**
 * The text of one uncaught exception, as handed to ExceptionListener.onCrash.
 */
public class CrashInfo {
    public String crashInfo;

    public CrashInfo(String crashInfo) {
        this.crashInfo = crashInfo;
    }

    @Override
    public String toString() {
        return crashInfo;
    }
}
