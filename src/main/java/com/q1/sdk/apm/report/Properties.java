package com.q1.sdk.apm.report;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Read access to the base data, as single params or as the public properties of a report.
 */
public class Properties {

    public static Object getParam(String key) {
        return ReportDataManager.getInstance().getData(key);
    }

    /**
     * A copy of the base data without null values, so it can go into a ConcurrentHashMap.
     */
    public static Map<String, Object> getPublicProperties() {
        Map<String, Object> properties = ReportDataManager.getInstance().snapshot();
        Iterator<Object> values = properties.values().iterator();
        while (values.hasNext()) {
            if (values.next() == null) {
                values.remove();
            }
        }
        return properties;
    }

    public static JSONObject getJsonPublicProperties() {
        return new JSONObject(getPublicProperties());
    }
}
