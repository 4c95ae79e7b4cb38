/*
 * Formats millis as "yyyy-MM-dd HH:mm:ss" in the default time zone, with a new formatter on each
 * call.
 */
package com.q1.sdk.apm.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    public static String getDate2(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }
}
