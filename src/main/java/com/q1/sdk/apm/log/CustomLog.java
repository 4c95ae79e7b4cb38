package com.q1.sdk.apm.log;

import android.content.Context;

import com.iget.flog.Flog;

import java.io.File;

/**
 * A file log of its own under LogUtils.logDir/dir, with files named dir_yyyyMMdd.log.
 */
public class CustomLog {
    private static final int CACHE_DAYS = 5;
    private static final long MAX_FILE_SIZE = 1000L;
    private final Flog flog;

    public CustomLog(Context context, String dir) {
        flog = new Flog(new File(LogUtils.logDir, dir).getPath(), dir, MAX_FILE_SIZE, CACHE_DAYS);
    }

    public Flog getFlog() {
        return flog;
    }

    public void release() {
        flog.release();
    }
}
