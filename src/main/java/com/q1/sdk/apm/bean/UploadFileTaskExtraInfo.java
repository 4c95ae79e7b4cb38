/*
 * File upload type flag; the default 0 matches neither constant.
 */
package com.q1.sdk.apm.bean;

public class UploadFileTaskExtraInfo {
    public static final int UPLOAD_TYPE_CRASH_LOG = 0x01;
    public static final int UPLOAD_TYPE_BLOCK_LOG = 0x02;
    public int uploadType = 0;
}
