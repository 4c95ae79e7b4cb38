package com.q1.sdk.apm.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.q1.sdk.apm.event.Event;

public class JsonUtil {
    /**
     * Whole numbers come back as Long, so a restored event signs the same text as the original.
     */
    private static final Gson sGson = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .create();

    /**
     * Returns null when the text is not an Event's JSON.
     */
    public static Event JsonToEventBean(String json) {
        try {
            Event event = sGson.fromJson(json, Event.class);
            if (event == null || event.params == null) {
                return null;
            }
            return event;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
