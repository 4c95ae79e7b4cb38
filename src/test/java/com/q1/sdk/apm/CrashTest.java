/*
 * Tests the crash path end to end on Robolectric. An exception thrown on a fresh thread must reach
 * the listener's onCrash once, be passed to the handler installed earlier, and be written to a
 * crash_log file. It must also be stored as a report task of type 16. After consuming starts, the
 * callback must get the crash text under "content" and the stored task must be deleted. Finally,
 * an observer that throws must not stop the earlier handler from seeing the exception.
 */
package com.q1.sdk.apm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.q1.sdk.apm.bean.BlockInfo;
import com.q1.sdk.apm.bean.CrashInfo;
import com.q1.sdk.apm.bean.Task;
import com.q1.sdk.apm.config.GlobalConfig;
import com.q1.sdk.apm.core.ExceptionListener;
import com.q1.sdk.apm.core.Q1ApmSDK;
import com.q1.sdk.apm.db.TaskDBHelper;
import com.q1.sdk.apm.log.LogUtils;
import com.q1.sdk.apm.message.MsgPublisher;
import com.q1.sdk.apm.task.TaskManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5: an uncaught exception becomes onCrash, a stored crash report, a crash_log entry. */
@RunWith(RobolectricTestRunner.class)
public class CrashTest {

    @Test
    public void uncaughtExceptionIsRecordedStoredReportedAndPassedOn() throws Exception {
        List<Throwable> previous = new CopyOnWriteArrayList<>();
        // Installed before the SDK starts. The assertions expect every crash to reach this handler
        // as well.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.add(e));
        TestHost.start(false);
        Q1ApmSDK.putProperties("1.0", true, "uid");
        // Wired as Q1ApmSDK.initModule does: crashes in, consumed (83) tasks deleted.
        MsgPublisher.get().crashMsgBus().registerObserver(TaskManager.getInstance());
        // Without the ordinary bus, TASK_CONSUMED would never reach TaskManager, and the stored
        // task would not be deleted.
        MsgPublisher.getOrdinaryMsgBus().registerObserver(TaskManager.getInstance());
        List<String> crashes = new CopyOnWriteArrayList<>();
        Q1ApmSDK.registerExceptionListener(new ExceptionListener() {
            @Override
            public void onCrash(CrashInfo info) {
                crashes.add(info.crashInfo);
            }

            @Override
            public void onBlock(BlockInfo info) {
            }
        });
        List<Map<String, Object>> reports = new CopyOnWriteArrayList<>();
        Q1ApmSDK.registerReportCallbackV2((type, map) -> {
            // 16 is the report type the stored crash task carries. Other report types are ignored.
            if (type == 16) {
                reports.add(map);
            }
        });
        // A second apply of the config (as a remote config does) must not install the handler twice.
        GlobalConfig.setConfigBean(GlobalConfig.localDefaultConfig());

        RuntimeException boom = new RuntimeException("crash-test-boom");
        // Thrown on its own thread so that it goes uncaught to the default handler. join waits
        // until that handler has finished.
        Thread thread = new Thread(() -> {
            throw boom;
        });
        thread.start();
        thread.join();

        // Exactly one onCrash, even though the config was applied twice.
        assertEquals(1, crashes.size());
        assertTrue(crashes.get(0).contains("crash-test-boom") && crashes.get(0).contains("CrashTest"));
        assertEquals(List.of(boom), previous);
        File crashDir = new File(LogUtils.logDir, "crash_log");
        // The first file in crash_log must hold the exception text.
        assertTrue(new String(Files.readAllBytes(crashDir.listFiles()[0].toPath())).contains("crash-test-boom"));

        // Stored before it is sent, then sent and deleted once consuming runs.
        List<Task> stored = TaskDBHelper.getInstance().queryAllTask();
        // Consuming has not started yet, so the crash task must already be stored.
        assertEquals(1, stored.size());
        assertTrue(stored.get(0).taskInfo.toString().contains("\"reportType\":16"));
        assertTrue(stored.get(0).taskInfo.toString().contains("crash-test-boom"));
        TaskManager.getInstance().startConsuming();
        assertTrue(TestHost.await(() -> !reports.isEmpty(), 10_000));
        // The crash body is not JSON, so ReportConsumer places it under "content".
        assertTrue(String.valueOf(reports.get(0).get("content")).contains("crash-test-boom"));
        assertTrue(TestHost.await(() -> TaskDBHelper.getInstance().queryAllTask().isEmpty(), 10_000));

        // The previous handler still runs when recording the crash fails.
        MsgPublisher.get().crashMsgBus().registerObserver(m -> {
            // This observer makes recording the crash throw, to check what happens next.
            throw new IllegalStateException("observer failed");
        });
        RuntimeException second = new RuntimeException("second");
        // The handler is called directly, and the observer's exception must propagate out of it.
        assertThrows(IllegalStateException.class,
                () -> Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), second));
        // The earlier handler still got the second exception, after the first.
        assertEquals(List.of(boom, second), new ArrayList<>(previous));
    }
}
