/*
 * Builds the MD5 signatures for log reports. Each method joins fixed parameter values with
 * underscores in a set order, appends the app log key from RouterUtils, and hashes the result.
 */
package com.q1.common.reporter.utils;

import android.text.TextUtils;

import com.q1.common.util.DigestUtils;

import java.util.Map;

public class ReportSignUtils {

    /**
     * StartTime 上报的签名规则
     *
     * @return 签名串MD5
     */
    public static String sign(Map<String, Object> params) {
        // Hashes PID_APPID_OS_MOD_VER_MAC_UUID_RADID_RSID_StartTime_key. Reordering the array
        // changes every signature, and an absent parameter is joined as the text null.
        String key = RouterUtils.appLogKey();
        return DigestUtils.getMD5(TextUtils.join("_",
                new Object[]{params.get("PID"),
                        params.get("APPID"),
                        params.get("OS"),
                        params.get("MOD"),
                        params.get("VER"),
                        params.get("MAC"),
                        params.get("UUID"),
                        params.get("RADID"),
                        params.get("RSID"),
                        params.get("StartTime"),
                        key}));
    }

    public static String signRoleParams(Map<String, Object> params) {
        // The role variant covers APPID, MAC, UUID, RADID, RSID, LoginTime and ServerID, followed
        // by the key.
        String key = RouterUtils.appLogKey();
        return DigestUtils.getMD5(TextUtils.join("_",
                new Object[]{params.get("APPID"),
                        params.get("MAC"),
                        params.get("UUID"),
                        params.get("RADID"),
                        params.get("RSID"),
                        params.get("LoginTime"),
                        params.get("ServerID"),
                        key}));
    }
}
