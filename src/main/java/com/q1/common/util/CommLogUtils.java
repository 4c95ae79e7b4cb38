/*
 * A static facade over one shared Logger. init creates it at a given level, and any log call made
 * before init lazily creates a default one.
 */
package com.q1.common.util;

import com.q1.common.log.Logger;
import com.q1.common.net.httpconnection.entity.HttpResponse;

public class CommLogUtils {
    private static Logger sLogger;

    public static void init(int level) {
        sLogger = new Logger.Builder()
                .level(level)
                .build();
    }


    private static Logger getLogger() {
        if (sLogger == null) {
            sLogger = new Logger.Builder()
                    .build();
        }
        return sLogger;
    }

    /**
     * Does nothing while no logger exists, so a level set before init or before the first log call
     * is lost.
     */
    public static void setLogLevel(int level) {
        if (sLogger != null) {
            sLogger.setLogLevel(level);
        }
    }

    public static void v(String msg) {
        getLogger().v(msg);
    }

    public static void i(String msg) {
        getLogger().i(msg);
    }

    public static void d(String msg) {
        getLogger().d(msg);
    }

    public static void w(String msg) {
        getLogger().w(msg);
    }

    public static void e(String msg) {
        getLogger().e(msg);
    }

    /**
     * 请求参数打印
     */
    public static void logHttpResp(HttpResponse httpResponse) {
        // Everything is logged at debug level, so the whole dump follows the logger's level; the
        // error line appears only when an error is present.
        d("url: " + httpResponse.getUrl());
        d("params: " + GsonUtils.toJson(httpResponse.getParams()));
        d("responseCode: " + httpResponse.getCode());
        d("responseBody: " + httpResponse.getBody());
        if (httpResponse.getError() != null) {
            d("error: " + httpResponse.getError());
        }
    }
}
