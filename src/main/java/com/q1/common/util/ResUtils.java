/*
 * Resolves resources by name in the app's own package through getIdentifier, which yields 0 when
 * no resource matches.
 */
package com.q1.common.util;

import android.content.Context;

public final class ResUtils {

    public static int getString(Context context, String name) {
        return get(context, name, "string");
    }

    /**
     * Formats the resource string with formatArg as String.format would.
     */
    public static String getString(Context context, int resId, Object... formatArg) {
        return context.getResources().getString(resId, formatArg);
    }

    /**
     * Falls back to the name itself when lookup fails, because id 0 makes getString throw and that
     * exception is caught.
     */
    public static String getStringValue(Context context, String name) {
        String value = name;
        try {
            value = context.getString(getString(context, name));
        } catch (Exception e) {
            CommLogUtils.e("getStringValue " + name + " exception");
        }
        return value;
    }

    public static int getDrawable(Context context, String name) {
        return get(context, name, "drawable");
    }

    private static int get(Context context, String name, String defType) {
        return context.getResources().getIdentifier(name, defType, context.getPackageName());
    }
}
