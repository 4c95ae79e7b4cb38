/*
 * Event report data: an event name, an extra info string and a map of parameters.
 */
package com.q1.sdk.apm.bean;

import java.util.Map;

public class ReportBean {
    public String eventName;
    public String extInfo;
    public Map<String, Object> params;
}
