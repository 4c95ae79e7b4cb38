package com.q1.sdk.apm.report;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The base data that every report carries: sdk version, region, uuid, domain, ids and the custom
 * params of the remote config.
 */
public class ReportDataManager {
    private final Map<String, Object> baseData = Collections.synchronizedMap(new LinkedHashMap<>());

    private static class SingleHolder {
        private static final ReportDataManager INSTANCE = new ReportDataManager();
    }

    public static ReportDataManager getInstance() {
        return SingleHolder.INSTANCE;
    }

    public void putBaseData(String key, Object value) {
        baseData.put(key, value);
    }

    public Object getData(String key) {
        return baseData.get(key);
    }

    Map<String, Object> snapshot() {
        synchronized (baseData) {
            return new LinkedHashMap<>(baseData);
        }
    }
}
