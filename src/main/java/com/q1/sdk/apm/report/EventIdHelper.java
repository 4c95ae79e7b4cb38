package com.q1.sdk.apm.report;

import java.util.UUID;

/**
 * Tags each sent event with an id of its own.
 */
public class EventIdHelper {

    public static String currentEventId() {
        return UUID.randomUUID().toString();
    }
}
