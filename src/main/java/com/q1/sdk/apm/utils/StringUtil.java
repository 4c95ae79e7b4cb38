/*
 * Joins a map into "key=value" pairs separated by "&", in the map's iteration order. An empty map
 * gives "".
 */
package com.q1.sdk.apm.utils;

import java.util.Map;

public class StringUtil {

    /**
     * "k1=v1&k2=v2" in the map's order.
     */
    public static String convertMap2String(Map<String, Object> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // Each value is appended through its toString, and a null value becomes "null".
            // Example: {a=1, b=x} gives "a=1&b=x".
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return sb.toString();
    }

}
