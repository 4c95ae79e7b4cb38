package com.q1.sdk.apm.report;

import com.q1.sdk.apm.base.Q1InitProvider;
import com.q1.sdk.apm.utils.AppUtils;

/**
 * The host app's manifest meta-data: "q1_apm_debug" (true selects the debug hosts and key) and
 * "q1_apm_app_key" (the key that signs requests to the backend).
 */
public class MetaUtils {

    public static boolean isDebugMode() {
        return Boolean.parseBoolean(AppUtils.getAppMetaDataString(Q1InitProvider.context, "q1_apm_debug", "false"));
    }

    public static String appKey() {
        return AppUtils.getAppMetaDataString(Q1InitProvider.context, "q1_apm_app_key", "");
    }
}
