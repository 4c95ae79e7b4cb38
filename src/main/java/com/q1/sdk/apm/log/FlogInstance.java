package com.q1.sdk.apm.log;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.iget.flog.Flog;
import com.iget.flog.Log;
import com.iget.flog.LogInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Owns the main file log writer (logdir/prefix_yyyyMMdd.log) that com.iget.flog.Log writes to.
 */
public class FlogInstance {
    private static final FlogInstance INSTANCE = new FlogInstance();
    private Flog flog;

    private FlogInstance() {
    }

    public static FlogInstance getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        LogConfig config = new LogConfig();
        config.logdir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + File.separator + "q1_apm_log";
        config.pubkey = "";
        config.cachedays = 5;
        config.level = 0;
        config.nameprefix = "log";
        config.maxFileSize = 1000L;
        setConfig(context, config);
    }

    /**
     * Installs a new writer for the config and releases the previous one.
     */
    public synchronized void setConfig(Context context, LogConfig config) {
        Flog previous = flog;
        flog = new Flog(config.logdir, config.nameprefix, config.maxFileSize, config.cachedays);
        Log.setDefault(flog);
        if (previous != null) {
            previous.release();
        }
    }

    /**
     * Copies the text file fileName into the main log under tag. The stand-in logger writes plain
     * text, so level, the keys and signVer are not used.
     */
    public synchronized void write2File(int level, String tag, String signKey, String pubKey, int signVer, String fileName) {
        if (flog == null) {
            return;
        }
        byte[] content;
        try {
            content = Files.readAllBytes(new File(fileName).toPath());
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        LogInfo info = new LogInfo();
        info.mTag = tag;
        info.mPid = android.os.Process.myPid();
        info.mTid = Thread.currentThread().getId();
        info.mMaintid = Looper.getMainLooper().getThread().getId();
        flog.write(info, content);
    }

    public synchronized void release() {
        Log.setDefault(null);
        if (flog != null) {
            flog.release();
            flog = null;
        }
    }
}
