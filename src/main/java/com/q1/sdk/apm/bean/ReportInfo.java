/*
 * Pairs a report type code with a body of any type. The type is one of the four Type codes or any
 * other int.
 */
package com.q1.sdk.apm.bean;

public class ReportInfo {
    public int reportType = 0;
    public Object reportBody;

    public ReportInfo(int reportType, Object reportBody){
        this.reportType = reportType;
        this.reportBody = reportBody;
    }

    public static class Type{
        public static final int EVENT = 0x01;
        public static final int LOG = 0x02;
        public static final int CRASH = 0x10;
        public static final int BLOCK = 0x30;
    }

    /**
     * Known codes map to their names; any other code falls through to its decimal text, so
     * reportType 5 gives "5" and 0x20 gives "32".
     */
    public String reportTypeStr(){
        switch (reportType){
            case Type.EVENT:
                return "EVENT";
            case Type.LOG:
                return "LOG";
            case Type.CRASH:
                return "CRASH";
            case Type.BLOCK:
                return "BLOCK";
        }
        return String.valueOf(reportType);
    }
}
