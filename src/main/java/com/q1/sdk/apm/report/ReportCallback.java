/*
 * Receives one APM event as a map of its properties.
 */
package com.q1.sdk.apm.report;

import java.util.Map;

public interface ReportCallback {
    void apmReportEvent(Map<String, Object> map);
}
