/*
 * Thin JSON helpers over Gson. The shared instance omits null fields, while toJsonContainNull
 * builds a fresh Gson with serializeNulls on every call, so nulls are written out.
 */
package com.q1.common.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;

public class GsonUtils {

    private static Gson sGson = new Gson();

    public static <T> T toBean(String data, Class<T> clazz) {
        return sGson.fromJson(data, clazz);
    }

    public static <T> T toBean(String data, Type type) {
        return sGson.fromJson(data, type);
    }

    public static String toJson(Object object) {
        return sGson.toJson(object);
    }

    public static String toJsonContainNull(Object object) {
        return new GsonBuilder().serializeNulls().create().toJson(object);
    }
}
