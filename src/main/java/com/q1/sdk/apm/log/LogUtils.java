/*
 * Sends each log message to up to three places, each with its own level threshold: a LOG report
 * queued on TaskManager, the Android console, and the file logger behind com.iget.flog.Log. File
 * logging is set up by init() or setConfig(), which record the outcome in logInitFinish. Every
 * level method reads that value. When init fails, an error report is queued. The write2File
 * overloads write outside the level filters, either through a CustomLog kept per directory or
 * through FlogInstance. release() closes both.
 */
package com.q1.sdk.apm.log;

import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import com.iget.flog.LogInfo;
import com.q1.sdk.apm.base.Q1InitProvider;
import com.q1.sdk.apm.bean.ReportInfo;
import com.q1.sdk.apm.manager.FilePropertiesManager;
import com.q1.sdk.apm.report.Properties;
import com.q1.sdk.apm.task.TaskManager;
import com.q1.sdk.apm.utils.Exceptions;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LogUtils {
    /**
     * 0 means neither init nor setConfig has run, 1 means FlogInstance accepted its setup, and -1
     * means it threw. At -1 every level method skips the file write; at 0, d, i and w stay off the
     * console.
     */
    public static int logInitFinish = 0;
    private static boolean ConsoleLogOpen = true;
    private static boolean LogOpen = true;
    private static Map<String, CustomLog> logInstances = new HashMap<>();

    public static String logDir = "";

    public static String PUB_KEY = "";

    /**
     * A message reaches a sink when its level is at or above that sink's threshold, and LEVEL_ALL
     * lets everything through. For example, with FileLogLevel 4 only w and e are written to file.
     */
    private static int FileLogLevel = LogUtils.LEVEL_ALL;
    private static int ConsoleLogLevel = LogUtils.LEVEL_ALL;
    /**
     * Starts at ERROR, and setReportLogLevel only stores WARNING or ERROR, so only w and e can
     * ever queue a report.
     */
    private static int ReportLogLevel = LogUtils.LEVEL_ERROR;
    //TAG 前缀
    public static final String TAG_APM = "Q1SDK_APM";

    public static final int LEVEL_ALL = 0;
    public static final int LEVEL_VERBOSE = 1;
    public static final int LEVEL_DEBUG = 2;
    public static final int LEVEL_INFO = 3;
    public static final int LEVEL_WARNING = 4;
    public static final int LEVEL_ERROR = 5;

    public static boolean v(String tag, String msg) {
        if (!LogOpen) {
            return false;
        }
        // Reporting is checked before the console and file sinks and does not depend on them, so
        // closing the console has no effect on reports.
        reportLog(LEVEL_VERBOSE, tag, msg);
        if (ConsoleLogOpen && (ConsoleLogLevel <= LEVEL_VERBOSE || ConsoleLogLevel == LEVEL_ALL)) {
            Log.v(tag, msg);
        }
        if (FileLogLevel <= LEVEL_VERBOSE || FileLogLevel == LEVEL_ALL) {
            try {
                // At 0 the file call is still attempted, and any exception it throws is printed
                // rather than passed to the caller.
                if (logInitFinish != -1) {
                    com.iget.flog.Log.v(tag, msg, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }


    public static boolean d(String tag, String msg) {
        if (!LogOpen) {
            return false;
        }
        reportLog(LEVEL_DEBUG, tag, msg);
        // Console output here waits until init or setConfig has finished, whether it succeeded or
        // failed.
        if (ConsoleLogOpen && logInitFinish != 0 && (ConsoleLogLevel <= LEVEL_DEBUG || ConsoleLogLevel == LEVEL_ALL)) {
            Log.d(tag, msg);
        }

        if (FileLogLevel <= LEVEL_DEBUG || FileLogLevel == LEVEL_ALL) {
            try {
                if (logInitFinish != -1) {
                    com.iget.flog.Log.d(tag, msg, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Queues a LOG report with the public properties plus "tag,msg" under log_detail. For
     * example, tag "A" with msg "x" gives "A,x".
     */
    private static void reportLog(int level, String tag, String msg) {
        if (ReportLogLevel <= level) {
            JSONObject jsonObject = Properties.getJsonPublicProperties();
            try {
                jsonObject.put("log_detail", tag + "," + msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ReportInfo info = new ReportInfo(ReportInfo.Type.LOG, jsonObject.toString());
            TaskManager.getInstance().addReportTask(info);
        }
    }
    /**
     * Queues a report whatever ReportLogLevel and LogOpen are set to, with the cause text joined
     * straight onto the fixed prefix.
     */
    private static void reportLogError(String msg) {
        JSONObject jsonObject = Properties.getJsonPublicProperties();
        try {
            jsonObject.put("log_detail", "ERROR-1000, fail to init LogUtil" + msg);
            jsonObject.put("log_init_status", "fail");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ReportInfo info = new ReportInfo(ReportInfo.Type.LOG, jsonObject.toString());
        TaskManager.getInstance().addReportTask(info);
    }


    public static boolean i(String tag, String msg) {
        if (!LogOpen) {
            return false;
        }
        reportLog(LEVEL_INFO, tag, msg);
        if (ConsoleLogOpen && logInitFinish != 0 && (ConsoleLogLevel <= LEVEL_INFO || ConsoleLogLevel == LEVEL_ALL)) {
            Log.i(tag, msg);
        }

        if (FileLogLevel <= LEVEL_INFO || FileLogLevel == LEVEL_ALL) {
            try {
                if (logInitFinish != -1) {
                    com.iget.flog.Log.i(tag, msg, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    public static boolean w(String tag, String msg) {
        return w(tag, msg, true);
    }

    /**
     * When isReport is false only the report is skipped; console and file output still follow
     * their thresholds.
     */
    public static boolean w(String tag, String msg, boolean isReport) {
        if (!LogOpen) {
            return false;
        }
        if (isReport) {
            reportLog(LEVEL_WARNING, tag, msg);
        }
        if (ConsoleLogOpen && logInitFinish != 0 && (ConsoleLogLevel <= LEVEL_WARNING || ConsoleLogLevel == LEVEL_ALL)) {
            Log.w(tag, msg);
        }

        if (FileLogLevel <= LEVEL_WARNING || FileLogLevel == LEVEL_ALL) {
            try {
                if (logInitFinish != -1) {
                    com.iget.flog.Log.w(tag, msg, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    public static boolean e(String tag, String msg) {
        return e(tag, msg, true);
    }

    public static boolean e(String tag, String msg, boolean isReport) {
        if (!LogOpen) {
            return false;
        }
        if (isReport) {
            reportLog(LEVEL_ERROR, tag, msg);
        }
        if (ConsoleLogOpen && (ConsoleLogLevel <= LEVEL_ERROR || ConsoleLogLevel == LEVEL_ALL)) {
            Log.e(tag, msg);
        }
        if (FileLogLevel <= LEVEL_ERROR || FileLogLevel == LEVEL_ALL) {
            try {
                if (logInitFinish != -1) {
                    com.iget.flog.Log.e(tag, msg, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    public static void init() {
        setDefaultConfig();
    }

    private static void setDefaultConfig() {
        // logDir is assigned before FlogInstance is initialised, so it keeps this value even when
        // init throws.
        logDir = Q1InitProvider.context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + File.separator + "q1_apm_log";
        try {
            FlogInstance.getInstance().init(Q1InitProvider.context);
            logInitFinish = 1;
        } catch (Exception e) {
            e.printStackTrace();
            logInitFinish = -1;

            //上报初始化LogUtil错误
            reportLogError(Exceptions.cause(e));
        }
    }

    /**
     * The new key and directory are stored first. The i() call below runs before FlogInstance is
     * reconfigured. A failure sets logInitFinish to -1 and queues an error report, just as init()
     * does.
     */
    public static void setConfig(LogConfig logConfig) {
        PUB_KEY = logConfig.pubkey;
        logDir = logConfig.logdir;
        LogUtils.i(TAG_APM, "setConfig(), logDir: " + logDir);
        try {
            FlogInstance.getInstance().setConfig(Q1InitProvider.context, logConfig);
            logInitFinish = 1;
        } catch (Exception e) {
            e.printStackTrace();
            logInitFinish = -1;
            reportLogError(Exceptions.cause(e));
        }
    }

    public static void setConsoleLogOpen(boolean isOpen) {
        ConsoleLogOpen = isOpen;
    }

    /**
     * One CustomLog is made for each distinct dir on first use and reused until release(). Each
     * record carries the tag, the process id, the calling thread's id and the main thread's id,
     * and msg is encoded in the platform default charset.
     */
    public static void write2File(String dir, String tag, String msg) {
        CustomLog customLog;
        if (logInstances.containsKey(dir)) {
            customLog = logInstances.get(dir);
        } else {
            customLog = new CustomLog(Q1InitProvider.context, dir);
            logInstances.put(dir, customLog);
        }
        LogInfo logInfo = new LogInfo();
        logInfo.mTag = tag;
        logInfo.mPid = android.os.Process.myPid();
        logInfo.mTid = Thread.currentThread().getId();
        logInfo.mMaintid = Looper.getMainLooper().getThread().getId();

        customLog.getFlog().write(logInfo, msg.getBytes());
    }

    public static void write2File(int level, String tag, String signKey, String pubKey, int signVer, String fileName) {
        FlogInstance.getInstance().write2File(level, tag, signKey, pubKey, signVer, fileName);
    }

    public static void write2File(String tag, String fileName) {
        // Both key strings are empty and signVer is 0.
        write2File(LEVEL_ALL, tag, "", "", 0, fileName);
    }

    public static void release() {
        FlogInstance.getInstance().release();

        for (CustomLog item : logInstances.values()) {
            item.release();
        }
        // A later write2File opens a new CustomLog for its dir.
        logInstances.clear();
    }

    /**
     * While the file-properties debug switch is on, logging is forced open and the argument is
     * ignored.
     */
    public static void setLogOpen(boolean isOpen) {
        if (FilePropertiesManager.getInstance().debugLogOpen()) {
            LogOpen = true;
            return;
        }
        LogOpen = isOpen;
    }

    /**
     * The debug switch replaces the argument with the stored level before the range check. Any
     * value outside 0..5, such as 7 or -1, becomes LEVEL_ALL.
     */
    public static void setConsoleLogLevel(int level) {
        if (FilePropertiesManager.getInstance().debugLogOpen()) {
            level = FilePropertiesManager.getInstance().getLogLevel();
        }
        if (level >= LEVEL_ALL && level <= LEVEL_ERROR) {
            ConsoleLogLevel = level;
        } else {
            ConsoleLogLevel = LEVEL_ALL;
        }
    }

    public static void setFileLogLevel(int level) {
        if (level >= LEVEL_ALL && level <= LEVEL_ERROR) {
            FileLogLevel = level;
        } else {
            FileLogLevel = LEVEL_ALL;
        }
    }

    /**
     * Only 4 or 5 is accepted. Anything else, such as LEVEL_INFO (3), falls back to LEVEL_ERROR.
     */
    public static void setReportLogLevel(int level) {
        if (level >= LEVEL_WARNING && level <= LEVEL_ERROR) {
            ReportLogLevel = level;
        } else {
            ReportLogLevel = LEVEL_ERROR;
        }
    }
}
