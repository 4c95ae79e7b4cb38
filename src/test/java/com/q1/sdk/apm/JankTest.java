package com.q1.sdk.apm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.q1.sdk.apm.bean.BlockInfo;
import com.q1.sdk.apm.bean.CrashInfo;
import com.q1.sdk.apm.block.BlockChecker;
import com.q1.sdk.apm.block.BlockListener;
import com.q1.sdk.apm.config.ConfigBean;
import com.q1.sdk.apm.config.GlobalConfig;
import com.q1.sdk.apm.core.ExceptionListener;
import com.q1.sdk.apm.core.Q1ApmSDK;
import com.q1.sdk.apm.message.MsgPublisher;
import com.q1.sdk.apm.stub.BackendStub;
import com.q1.sdk.apm.utils.LifeCyclerCallback;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Job 4: main-looper frames (a paused Choreographer gives one vsync per clock advance) reach the
 * BlockChecker that Q1InitProvider started. The first test must run first, while that listener's
 * frame callback is still posted.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JankTest {

    @Test
    public void a_longGapReachesListenerReportAndUpload() throws Exception {
        ShadowChoreographer.setPaused(true);
        BackendStub backend = new BackendStub(GlobalConfig.defaultConfig);
        backend.start();
        try {
            Application app = TestHost.start(true);
            Q1ApmSDK.init(app, "1.0", true, "uid", null, null);
            List<BlockInfo> blocks = new CopyOnWriteArrayList<>();
            Q1ApmSDK.registerExceptionListener(new ExceptionListener() {
                @Override
                public void onCrash(CrashInfo info) {
                }

                @Override
                public void onBlock(BlockInfo info) {
                    blocks.add(info);
                }
            });
            List<Map<String, Object>> reports = new CopyOnWriteArrayList<>();
            Q1ApmSDK.registerReportCallbackV2((type, map) -> {
                if (type == 48) {
                    reports.add(map);
                }
            });

            frame(16);
            frame(16);
            frame(3000);
            assertTrue(TestHost.await(() -> !blocks.isEmpty(), 10_000));
            BlockInfo block = blocks.get(0);
            assertEquals(2500, block.period);
            assertTrue(block.frame_cost > block.period);
            assertTrue(TestHost.await(() -> !reports.isEmpty(), 10_000));
            assertEquals(String.valueOf(block.frame_cost), String.valueOf(reports.get(0).get("frame_cost")));
            assertTrue(TestHost.await(() -> !backend.received("apm/status").isEmpty(), 10_000));
            List<BackendStub.Received> uploads = backend.received("apm/upload");
            assertEquals(1, uploads.size());
            assertTrue(uploads.get(0).fileName.startsWith("block_log_"));
            assertTrue(new String(uploads.get(0).fileBytes).contains(block.frame_data));
            assertEquals("1", backend.received("apm/status").get(0).fields.get("status"));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void b_thresholdsComeFromConfigAndBackgroundResets() throws Exception {
        ShadowChoreographer.setPaused(true);
        TestHost.start(false);
        List<BlockInfo> blocks = new CopyOnWriteArrayList<>();
        MsgPublisher.get().blockMsgBus().registerObserver(m -> blocks.add((BlockInfo) m.msg));

        // 8000 ms is clamped to 5000, 10 fps capped at 5: 8 s x 5 = 40 frames.
        restart(8000, 10);
        for (int i = 0; i < 25; i++) {
            frame(290); // gaps under 300 ms never open a check, though they span 7 s
        }
        drain();
        LifeCyclerCallback.AppInBackground = true;
        frame(3000); // in the background: history dropped, no block
        drain();
        LifeCyclerCallback.AppInBackground = false;
        frame(16); // first frame after the reset: nothing to compare with
        frame(16);
        drain();
        assertEquals(0, blocks.size());
        frame(5500);
        assertTrue(TestHost.await(() -> !blocks.isEmpty(), 10_000));
        assertEquals(5000, blocks.get(0).period);
        assertEquals(40, blocks.get(0).frame_count);
        assertTrue(blocks.get(0).frame_cost >= 5500 && blocks.get(0).frame_cost < 5600);

        // 1000 ms is raised to 2000: a 2200 ms gap blocks.
        restart(1000, 4);
        frame(16);
        frame(16);
        frame(2200);
        assertTrue(TestHost.await(() -> blocks.size() == 2, 10_000));
        assertEquals(2000, blocks.get(1).period);
        assertEquals(4, blocks.get(1).frame_count);
    }

    /** One vsync (one frame through the main looper) after advancing the clock. */
    private static void frame(long gapMillis) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(gapMillis));
        ShadowLooper.idleMainLooper();
    }

    /** Applies a config as a remote one would, with a new listener so it takes the new sizes. */
    private static void restart(int intervalMillis, int fps) {
        BlockListener.stop();
        ConfigBean bean = GlobalConfig.localDefaultConfig();
        bean.blockedIntervalValue = intervalMillis;
        bean.blockedFps = fps;
        GlobalConfig.setConfigBean(bean);
        frame(16); // the new listener's first frame
    }

    /** Waits until the checker's single thread has handled every frame handed to it. */
    private static void drain() throws Exception {
        Field checker = BlockListener.class.getDeclaredField("blockChecker");
        checker.setAccessible(true);
        Field executor = BlockChecker.class.getDeclaredField("singleThreadExecutor");
        executor.setAccessible(true);
        ((ExecutorService) executor.get(checker.get(null))).submit(() -> { }).get(5, TimeUnit.SECONDS);
    }
}
