// Stand-in written for this project for the unavailable com.iget.flog library.
package com.iget.flog;

/**
 * Who wrote a log line: tag, process id, writing thread id and main thread id.
 */
public class LogInfo {
    public String mTag;
    public int mPid;
    public long mTid;
    public long mMaintid;
}
