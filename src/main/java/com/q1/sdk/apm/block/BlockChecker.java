/*
 * Detects main-thread stalls from a stream of nanosecond timestamps passed to addElement. Each
 * timestamp is handed, in order, to a single-thread executor, where BlockCheckRunnable keeps a
 * bounded queue of recent timestamps. It also arms a delayed stack sample on a separate
 * HandlerThread, which fires only if no newer timestamp arrives within the small-block threshold.
 * When one gap reaches that threshold and the span back to the oldest queued timestamp exceeds the
 * period, the sampled stacks, device figures and queue data go into a BlockInfo published on the
 * block bus. After a report everything resets and input is ignored for 10 s.
 */
package com.q1.sdk.apm.block;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.q1.sdk.apm.bean.BlockInfo;
import com.q1.sdk.apm.bean.Message;
import com.q1.sdk.apm.core.Q1ApmSDK;
import com.q1.sdk.apm.log.LogUtils;
import com.q1.sdk.apm.message.MsgPublisher;
import com.q1.sdk.apm.utils.AppInfo;
import com.q1.sdk.apm.utils.DeviceInfo;
import com.q1.sdk.apm.utils.LifeCyclerCallback;
import com.q1.sdk.apm.utils.LimitedSizeQueue;
import com.q1.sdk.apm.utils.TimeSync;
import com.q1.sdk.apm.utils.TimeUtils;
import com.q1.sdk.apm.utils.cpu.CpuHelper;
import com.q1.sdk.apm.utils.cpu.CpuInfo;
import com.q1.sdk.apm.utils.memory.MemoryInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class BlockChecker {
    private static final String TAG = "Q1SDK_APM_Block";
    private HandlerThread mDumpLogThread = new HandlerThread("log");
    private ExecutorService singleThreadExecutor;
    private LimitedSizeQueue<String> stackTraces;
    /**
     * True for 10 s after a reported block; while set, addElement drops timestamps and a queued
     * check returns at once. Cleared by coolingTime on the log thread.
     */
    private boolean cooling = false;

    public BlockChecker() {
        // The thread must be started before BlockCheckRunnable is built, because its Handler field
        // takes this thread's Looper, which HandlerThread gives only once it is running.
        mDumpLogThread.start();
        mBlockCheckRunnable = new BlockCheckRunnable();
        stackTraces = new LimitedSizeQueue<>(4);
        singleThreadExecutor = Executors.newSingleThreadExecutor();
    }

    public void addElement(long timeNanos) {
        if (cooling) {
            return;
        }
        // Both tasks go to the same single-thread executor, so setElement always runs immediately
        // before the check that reads the value, and timestamps are checked in arrival order.
        singleThreadExecutor.execute(new AddElementRunnable(timeNanos));
        singleThreadExecutor.execute(mBlockCheckRunnable);
    }

    private void addStackTraceInfo(String trace) {
        // Locked because dumpRunnable adds from the log thread while handleBlock and
        // resetCheckData run on the executor thread.
        synchronized (stackTraces) {
            StringBuilder ste = new StringBuilder(trace);
            ste.append("\n");
            ste.append("--stack_trace_collect_time:" + TimeSync.currentTimeMillis());
            stackTraces.add(trace);
        }
    }

    private void clearStackTraceInfo() {
        synchronized (stackTraces) {
            stackTraces.clear();
        }
    }

    /**
     * Field initializers run before the constructor body, so this value is already set when the
     * constructor creates BlockCheckRunnable and its queue. A later setFrameCount does not resize
     * an existing checker's queue.
     */
    private int dequeLength = BlockCheckConfig.getFrameCount();

    private class AddElementRunnable implements Runnable {
        private final long mElement;

        public AddElementRunnable(long element) {
            mElement = element;
        }

        @Override
        public void run() {
            mBlockCheckRunnable.setElement(mElement);
        }
    }

    private BlockCheckRunnable mBlockCheckRunnable;

    private class BlockCheckRunnable implements Runnable {
        /**
         * 上一次记录的时间
         */
        private long lastFrameTimeNanos;
        /**
         * Latest timestamp, written by the AddElementRunnable queued just before this check.
         */
        private long element;
        private BlockCheckQueen mQueue = new BlockCheckQueen(dequeLength);

        /**
         * Runs dumpRunnable and coolingTime on the log thread, off the executor.
         */
        private Handler mHandler = new Handler(mDumpLogThread.getLooper());

        public void setElement(long e) {
            element = e;
        }

        @Override
        public void run() {

            if (cooling) {
                return;
            }
            // A gap that spans time spent in the background is not a stall, so the history is
            // dropped instead of being checked.
            if (LifeCyclerCallback.AppInBackground) {
                resetCheckData();
                return;
            }
            // Watchdog: each new timestamp cancels the pending sample and re-arms it, so the
            // main-thread stack is captured only when littleBlockTime ms pass without a new
            // timestamp.
            mHandler.removeCallbacks(dumpRunnable);
            mHandler.postDelayed(dumpRunnable, BlockCheckConfig.littleBlockTime);

            mQueue.add(element);
            long diff = 0;
            // The first timestamp after a reset has nothing to compare with and keeps diff at 0,
            // which is below any allowed threshold.
            if (lastFrameTimeNanos != 0) {
                diff = TimeUnit.MILLISECONDS.convert(element - lastFrameTimeNanos,
                        TimeUnit.NANOSECONDS);
            }
            lastFrameTimeNanos = element;

            // With the defaults (300 ms, 2000 ms): a 400 ms gap triggers the span check, and if
            // the oldest queued timestamp lies 2500 ms back, bigDiff 2500 > 2000 reports a block.
            // A 250 ms gap never reaches the span check.
            if (diff >= BlockCheckConfig.littleBlockTime) {
                long bigDiff = TimeUnit.MILLISECONDS.convert(element - mQueue.getOldest(),
                        TimeUnit.NANOSECONDS);
                LogUtils.d(TAG, "mQueue.size(): " + mQueue.size() +
                        ", bigDiff:" + bigDiff);
                // A single queued timestamp has no span to measure, so at least two are required.
                if (mQueue.size() > 1 && bigDiff > BlockCheckConfig.period) {
                    LogUtils.d(TAG, "mQueue.size(): " + mQueue.size() +
                            ", element: " + element +
                            ",oldest: " + mQueue.getOldest() +
                            ", bigDiff:" + bigDiff);
                    handleBlock(false, bigDiff);
                }
            }
        }

        private String printQueueData() {
            // Each timestamp is appended and, from the second one on, followed by its gap to the
            // previous one in ms inside brackets. The text is also written to the block_log file.
            Iterator<Long> iterator = mQueue.iterator();
            long last = 0;
            StringBuilder dataInfo = new StringBuilder();
            while (iterator.hasNext()) {
                Long longElement = iterator.next();
                dataInfo.append(longElement);
                if (last != 0) {
                    dataInfo.append(",[");
                    dataInfo.append(TimeUnit.MILLISECONDS.convert(longElement - last, TimeUnit.NANOSECONDS));
                    dataInfo.append("]");
                }
                last = longElement;
            }
            LogUtils.write2File("block_log", "发现卡顿事件", dataInfo.toString());
            return dataInfo.toString();
        }


        Runnable coolingTime = new Runnable() {
            @Override
            public void run() {
                cooling = false;
            }
        };

        private void resetCheckData() {
            this.lastFrameTimeNanos = 0;
            mQueue.clear();
            clearStackTraceInfo();
        }


        /**
         * A span over 15 000 ms is discarded with a reset and no report. Otherwise the order
         * matters: the queue data and stacks must be read before resetCheckData clears them, and
         * cooling starts only after publishing.
         */
        private void handleBlock(boolean isStartStack, long frame_cost) {
            if (frame_cost > 15 * 1000) {
                resetCheckData();
                return;
            }
            BlockInfo blockInfo = new BlockInfo();
            if (!isStartStack) {
                // Adds the stack at detection time to the samples taken earlier by the watchdog.
                addStackTraceInfo(stackTrace());
            }
            blockInfo.stackTraceInfo = reportInfo().toString();
            blockInfo.frame_count = BlockCheckConfig.getFrameCount();
            blockInfo.period = BlockCheckConfig.period;
            blockInfo.frame_cost = frame_cost;
            blockInfo.osVersion = Build.VERSION.RELEASE;
            blockInfo.blockTime = TimeUtils.getDate2(TimeSync.currentTimeMillis());
            blockInfo.apm_version = "1.0.9.1";
            blockInfo.frame_data = printQueueData();
            blockInfo.mem_free = MemoryInfo.getAvailMemory(Q1ApmSDK.mApplication);
            blockInfo.cpu_free = CpuHelper.getAvailMemory(Q1ApmSDK.mApplication);
            blockInfo.cpu_arc = CpuInfo.putCpuAbi();
            MsgPublisher.get().blockMsgBus().publishMsg(new Message(Message.Type.BLOCK, blockInfo));
            resetCheckData();
            cooling = true;
            mHandler.postDelayed(coolingTime, 10 * 1000);
        }

        private String allStackTrace() {
            StringBuilder stringBuilder = new StringBuilder();

            HashMap map = new HashMap();
            synchronized (stackTraces) {
                stringBuilder.append("发生卡顿：\r\n");
                stringBuilder.append(DeviceInfo.HEAD_INFO);
                stringBuilder.append(AppInfo.memoryInfo());
                stringBuilder.append("主线程堆栈:\r\n");

                for (String curInfo : stackTraces) {
                    if (map.containsKey(curInfo)) {
                        continue;
                    }
                    stringBuilder.append(curInfo);
                    stringBuilder.append("\r\n");

                    map.put(curInfo, 1);
                }
            }
            return stringBuilder.toString();
        }

        /**
         * Stack strings are joined in queue order, skipping empty ones and exact repeats. The
         * result has the shape {"error":{"stack_trace":...},"system":{"memory":...}}.
         */
        private JSONObject reportInfo() {
            StringBuilder stringBuilder = new StringBuilder();
            HashMap map = new HashMap();
            synchronized (stackTraces) {
                for (String curInfo : stackTraces) {
                    if (curInfo.length() == 0) continue;
                    if (map.containsKey(curInfo)) {
                        continue;
                    }
                    stringBuilder.append(curInfo);
                    map.put(curInfo, 1);
                }
            }
            JSONObject complexReq = new JSONObject();//json请求
            JSONObject errorInfo = new JSONObject();//明细
            JSONObject systemInfo = new JSONObject();//明细
            try {
                errorInfo.put("stack_trace", stringBuilder);
                systemInfo.put("memory", AppInfo.memoryInfoJson());
                complexReq.put("error", errorInfo);
                complexReq.put("system", systemInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return complexReq;
        }

    }

    /**
     * Reads the main thread's stack from whichever thread calls this, one frame per line ending in
     * \r\n. Both the log thread and the executor call it.
     */
    public String stackTrace() {
        StringBuilder stringBuilder = new StringBuilder();

        StackTraceElement[] stackTrace = Looper.getMainLooper().getThread().getStackTrace();
        for (StackTraceElement element : stackTrace) {
            stringBuilder.append(element.toString() + "\r\n");
        }
        return stringBuilder.toString();
    }

    private Runnable dumpRunnable = new Runnable() {
        @Override
        public void run() {
            String trace = stackTrace();
            addStackTraceInfo(trace);
        }
    };

    /**
     * quitSafely drops delayed messages that are not yet due, such as a pending sample or cooling
     * reset, and shutdown lets queued checks finish. addElement must not be called afterwards,
     * since the executor then rejects new tasks with RejectedExecutionException.
     */
    public void stop() {
        mDumpLogThread.quitSafely();
        singleThreadExecutor.shutdown();
    }

    /**
     * Static, so the thresholds are shared by every BlockChecker. littleBlockTime and period are
     * read on each check, while frameCount sizes the queue only when a checker is built.
     */
    public static class BlockCheckConfig {
        private static long period = 2000;
        private static int frameCount = 10;
        private static long littleBlockTime = 300;

        public BlockCheckConfig() {
        }

        public static void setFrameCount(int frameCount) {
            // Values below 1 become 1, so the queue always holds at least one timestamp.
            BlockCheckConfig.frameCount = frameCount < 1 ? 1 : frameCount;
        }

        public static int getFrameCount() {
            return frameCount;
        }

        public static void setSmallBlockThreshold(long littleBlockTime) {
            // Values below 150 ms become 150; there is no upper limit.
            if (littleBlockTime < 150) {
                BlockCheckConfig.littleBlockTime = 150;
            } else {
                BlockCheckConfig.littleBlockTime = littleBlockTime;
            }
        }

        public static void setPeriod(long period) {
            // Clamped to 2000..5000 ms: for example, 8000 becomes 5000 and 1000 becomes 2000.
            if (period > 5000) {
                BlockCheckConfig.period = 5000;
            } else if (period < 2000) {
                BlockCheckConfig.period = 2000;
            } else {
                BlockCheckConfig.period = period;
            }
        }

        @Override
        public String toString() {
            return "BlockCheckConfig{" +
                    "period=" + period +
                    ", times=" + frameCount +
                    '}';
        }
    }
}
