package com.q1.sdk.apm.report;

/**
 * Sets the domestic app-log host that Router reads as "innerReportUrl".
 */
public class BcReporterHelper {

    public static void apmInit() {
        ReportDataManager data = ReportDataManager.getInstance();
        if ("true".equalsIgnoreCase(String.valueOf(data.getData("isOverSea")))) {
            return;
        }
        String scheme = MetaUtils.isDebugMode() ? "http://" : "https://";
        data.putBaseData("innerReportUrl", scheme + "appdata." + data.getData("domain") + "/api/");
    }
}
