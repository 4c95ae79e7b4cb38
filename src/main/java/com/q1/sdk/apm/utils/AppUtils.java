package com.q1.sdk.apm.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class AppUtils {

    /**
     * A meta-data value of any type as text; def when there is no context, no such key, or no
     * package info.
     */
    public static String getAppMetaDataString(Context context, String key, String def) {
        if (context == null) {
            return def;
        }
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData == null || metaData.get(key) == null) {
                return def;
            }
            return String.valueOf(metaData.get(key));
        } catch (PackageManager.NameNotFoundException e) {
            return def;
        }
    }
}
