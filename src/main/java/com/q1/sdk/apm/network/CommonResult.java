package com.q1.sdk.apm.network;

/**
 * The backend's answer; code 1 is success.
 */
public class CommonResult {
    public int code;
    public String message;

    public boolean success() {
        return code == 1;
    }
}
