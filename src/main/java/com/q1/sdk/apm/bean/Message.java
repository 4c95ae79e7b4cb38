/*
 * Message passed over the SDK's message buses: an int code from Type plus an optional payload.
 * BlockChecker, for example, publishes Type.BLOCK with a BlockInfo as the payload.
 */
package com.q1.sdk.apm.bean;

public class Message {
    public int type;
    public Object msg;
    /**
     * With this constructor msg stays null, so only the type code carries information.
     */
    public Message(int type){
        this.type = type;
    }
    public Message(int type, Object msg){
        this.type = type;
        this.msg = msg;
    }
    /**
     * CRASH (0x10) and BLOCK (0x30) use the same values as ReportInfo.Type.CRASH and
     * ReportInfo.Type.BLOCK.
     */
    public static class Type{
        public static final int CRASH = 0x10;
        public static final int REPORT = 0x20;
        public static final int BLOCK = 0x30;
        public static final int LOG_IN_SUCCESS = 0x40;
        public static final int LOG_IN_FAIL = 0x41;
        public static final int PAY_SUCCESS = 0x50;
        public static final int PAY_FAIL = 0x51;
        public static final int TIME_SYNC = 0x52;
        public static final int TASK_CONSUMED = 0x53;
        public static final int REPORT_SUCCESS = 0x54;
        public static final int BLACK_EVENT = 0x55;
        public static final int REPORT_FAIL = 0x56;
        public static final int FILE_UPLOAD_MSG = 0x57;
        public static final int TASK_CONSUMED_FAIL = 0x58;
    }
}
