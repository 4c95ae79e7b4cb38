// Stand-in written for this project for the unavailable com.iget.flog library.
package com.iget.flog;

import android.os.Looper;
import android.os.Process;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Static entry point: each call writes one line to the default Flog, and does nothing while no
 * default writer is set. The level letter goes in front of the tag, as in "D/tag".
 */
public class Log {
    private static volatile Flog sDefault;

    /**
     * Installs the writer used by v/d/i/w/e; null turns file output off.
     */
    public static void setDefault(Flog flog) {
        sDefault = flog;
    }

    public static void v(String tag, String msg, Throwable tr) {
        write("V", tag, msg, tr);
    }

    public static void d(String tag, String msg, Throwable tr) {
        write("D", tag, msg, tr);
    }

    public static void i(String tag, String msg, Throwable tr) {
        write("I", tag, msg, tr);
    }

    public static void w(String tag, String msg, Throwable tr) {
        write("W", tag, msg, tr);
    }

    public static void e(String tag, String msg, Throwable tr) {
        write("E", tag, msg, tr);
    }

    private static void write(String level, String tag, String msg, Throwable tr) {
        Flog flog = sDefault;
        if (flog == null) {
            return;
        }
        if (tr != null) {
            StringWriter trace = new StringWriter();
            tr.printStackTrace(new PrintWriter(trace));
            msg = msg + "\n" + trace;
        }
        LogInfo info = new LogInfo();
        info.mTag = level + "/" + tag;
        info.mPid = Process.myPid();
        info.mTid = Thread.currentThread().getId();
        info.mMaintid = Looper.getMainLooper().getThread().getId();
        flog.write(info, String.valueOf(msg).getBytes());
    }
}
