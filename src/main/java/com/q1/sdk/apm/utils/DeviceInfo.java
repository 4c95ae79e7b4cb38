package com.q1.sdk.apm.utils;

import android.os.Build;

import com.q1.sdk.apm.utils.cpu.CpuInfo;

/**
 * Device lines put at the head of a block report.
 */
public class DeviceInfo {
    public static final String HEAD_INFO = "brand: " + Build.BRAND + "\r\n"
            + "model: " + Build.MODEL + "\r\n"
            + "android: " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")\r\n"
            + "abi: " + CpuInfo.putCpuAbi() + "\r\n";
}
