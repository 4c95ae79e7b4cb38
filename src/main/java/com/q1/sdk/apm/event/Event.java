package com.q1.sdk.apm.event;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A report event: its params and its type, 1 for a start event and 2 for a user event.
 */
public class Event {
    public ConcurrentHashMap<String, Object> params = new ConcurrentHashMap<>();
    public int eventType;

    public Event params(Map<String, Object> params) {
        this.params = new ConcurrentHashMap<>(params);
        return this;
    }

    public Event eventType(int eventType) {
        this.eventType = eventType;
        return this;
    }
}
