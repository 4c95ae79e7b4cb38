package com.q1.sdk.apm.utils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JVM heap of this process: max, total and free, in bytes.
 */
public class AppInfo {

    /**
     * One CRLF-ended line per value, for example "heap max: 268435456 bytes (256.0 MB)".
     */
    public static String memoryInfo() {
        Runtime runtime = Runtime.getRuntime();
        return line("heap max", runtime.maxMemory())
                + line("heap total", runtime.totalMemory())
                + line("heap free", runtime.freeMemory());
    }

    /**
     * {"max_memory":..., "total_memory":..., "free_memory":...} in bytes.
     */
    public static JSONObject memoryInfoJson() {
        Runtime runtime = Runtime.getRuntime();
        JSONObject json = new JSONObject();
        try {
            json.put("max_memory", runtime.maxMemory());
            json.put("total_memory", runtime.totalMemory());
            json.put("free_memory", runtime.freeMemory());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    private static String line(String name, long bytes) {
        return String.format(Locale.US, "%s: %d bytes (%.1f MB)\r\n", name, bytes, bytes / 1048576d);
    }
}
