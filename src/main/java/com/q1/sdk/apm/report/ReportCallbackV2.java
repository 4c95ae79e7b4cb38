package com.q1.sdk.apm.report;

import java.util.Map;

/**
 * Like ReportCallback, with the report's ReportInfo.Type code.
 */
public interface ReportCallbackV2 {
    void apmReportEvent(int reportType, Map<String, Object> map);
}
