package com.q1.sdk.apm.block;

import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

/**
 * Feeds every main-thread frame time into one BlockChecker between start and stop.
 */
public class BlockListener {
    private static BlockChecker blockChecker;
    private static Choreographer.FrameCallback frameCallback;

    /**
     * Does nothing while already started.
     */
    public static synchronized void start() {
        if (blockChecker != null) {
            return;
        }
        final BlockChecker checker = new BlockChecker();
        blockChecker = checker;
        final Choreographer.FrameCallback callback = new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long frameTimeNanos) {
                // A callback left over from a stopped run ends here.
                if (blockChecker != checker) {
                    return;
                }
                checker.addElement(frameTimeNanos);
                Choreographer.getInstance().postFrameCallback(this);
            }
        };
        frameCallback = callback;
        // Choreographer.getInstance() is per thread, so this must run on the main looper.
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Choreographer.getInstance().postFrameCallback(callback);
            }
        });
    }

    public static synchronized void stop() {
        if (blockChecker == null) {
            return;
        }
        final Choreographer.FrameCallback callback = frameCallback;
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Choreographer.getInstance().removeFrameCallback(callback);
            }
        });
        blockChecker.stop();
        blockChecker = null;
        frameCallback = null;
    }

    private static void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
