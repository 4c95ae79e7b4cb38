/*
 * Reads typed values from the app's manifest meta-data bundle, which init caches from
 * getApplicationInfo. Each getter swallows exceptions and falls back to its default. So a missing
 * key, a value of another type, or a bundle still null because init has not run all yield the
 * default. getApplicationInfo keeps its own cached ApplicationInfo and refetches it from
 * PackageManager when TimeUtils says so or when nothing is cached.
 */
package com.q1.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class MetaUtils {

    private static Bundle sMetaBundle;
    private static ApplicationInfo sApplicationInfo;

    public static void init(Context context) {
        try {
            // metaData is null when the manifest declares none, and the getters then return their
            // defaults through the caught exception.
            sMetaBundle = getApplicationInfo(context).metaData;
        } catch (Exception ex) {
            sMetaBundle = new Bundle();
        }
    }


    public static int getInt(String name, int def) {
        int result = def;
        try {
            result = sMetaBundle.getInt(name, def);
        } catch (Exception ignore) {
        }
        return result;
    }

    public static int getInt(String name) {
        return getInt(name, 0);
    }

    /**
     * The default is an int widened to long.
     */
    public static long getLong(String name, int def) {
        long result = def;
        try {
            result = sMetaBundle.getLong(name, def);
        } catch (Exception ignore) {
        }
        return result;
    }

    public static long getLong(String name) {
        return getLong(name, 0);
    }

    public static String getString(String name) {
        return getString(name, "");
    }


    public static String getString(String name, String def) {
        String result = def;
        try {
            result = sMetaBundle.getString(name, def);
        } catch (Exception ignore) {
        }
        return result;
    }

    public static boolean getBoolean(String name, boolean def) {
        boolean result = def;
        try {
            result = sMetaBundle.getBoolean(name, def);
        } catch (Exception ignore) {
        }
        return result;
    }

    public static boolean getBoolean(String name) {
        return getBoolean(name, false);
    }


    public static ApplicationInfo getApplicationInfo(Context context) {
        if ((TimeUtils.isLastApplicationInfo()) || sApplicationInfo == null) {
            CommLogUtils.d("getApplicationInfo 调用时间大于2s 或者信息为空，就调用");
            try {
                sApplicationInfo = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(),
                                PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                // On failure the previous cached value is returned, and it may be null.
                e.printStackTrace();
                CommLogUtils.e("DeviceHelper getApplicationInfo exception" + e.getMessage());
            }
        }
        return sApplicationInfo;
    }
}
