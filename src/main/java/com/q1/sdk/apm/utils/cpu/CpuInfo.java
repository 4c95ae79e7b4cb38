package com.q1.sdk.apm.utils.cpu;

import android.os.Build;

public class CpuInfo {

    /**
     * The device's supported ABIs, preferred first, joined by ",".
     */
    public static String putCpuAbi() {
        return String.join(",", Build.SUPPORTED_ABIS);
    }
}
