package com.q1.sdk.apm.crash;

import com.q1.sdk.apm.bean.Message;
import com.q1.sdk.apm.log.LogUtils;
import com.q1.sdk.apm.message.MsgPublisher;
import com.q1.sdk.apm.utils.Exceptions;

/**
 * Turns uncaught Java exceptions into a crash log line and a CRASH message, then hands them to
 * the handler that was installed before.
 */
public class JavaCrashListener {

    /**
     * Installs the handler unless it is already the default one.
     */
    public static synchronized void init() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current instanceof CrashHandler) {
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(current));
    }

    private static class CrashHandler implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler previous;

        CrashHandler(Thread.UncaughtExceptionHandler previous) {
            this.previous = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            try {
                String text = Exceptions.cause(throwable);
                LogUtils.write2File("crash_log", "crash", text);
                MsgPublisher.get().crashMsgBus().publishMsg(new Message(Message.Type.CRASH, text));
            } finally {
                // The previous handler runs even when recording the crash failed.
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        }
    }
}
