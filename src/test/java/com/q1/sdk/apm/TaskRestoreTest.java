package com.q1.sdk.apm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.q1.sdk.apm.base.Q1InitProvider;
import com.q1.sdk.apm.bean.ReportInfo;
import com.q1.sdk.apm.bean.Task;
import com.q1.sdk.apm.config.GlobalConfig;
import com.q1.sdk.apm.core.Q1ApmSDK;
import com.q1.sdk.apm.db.TaskDBHelper;
import com.q1.sdk.apm.event.Event;
import com.q1.sdk.apm.stub.BackendStub;
import com.q1.sdk.apm.task.TaskFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7: tasks left in the database are queued again when TaskManager starts. */
@RunWith(RobolectricTestRunner.class)
public class TaskRestoreTest {

    @Test
    public void storedTasksAreSentAgainOnStart() throws Exception {
        // Rows of an earlier run, written before TaskManager exists in this JVM.
        Q1InitProvider.context = TestHost.app(true);
        Map<String, Object> params = new HashMap<>();
        params.put("action", "restored_start");
        params.put("PID", 1);
        params.put("APPID", 1001);
        params.put("MAC", "02:00:00:00:00:00");
        params.put("StartTime", 1700000000L);
        Task event = TaskFactory.createReportTask();
        event.taskInfo = new ReportInfo(ReportInfo.Type.EVENT, new Event().params(params).eventType(1));
        Task crash = TaskFactory.createReportTask();
        crash.taskInfo = new ReportInfo(ReportInfo.Type.CRASH, "java.lang.IllegalStateException: boom");
        Task junk = TaskFactory.createReportTask();
        junk.taskInfo = "not json";
        for (Task t : new Task[]{event, crash, junk}) {
            TaskDBHelper.getInstance().insert(t);
        }

        List<Object[]> calls = new CopyOnWriteArrayList<>();
        Q1ApmSDK.registerReportCallbackV2((type, map) -> calls.add(new Object[]{type, map}));
        BackendStub stub = new BackendStub(GlobalConfig.defaultConfig);
        stub.start();
        try {
            Q1ApmSDK.init(TestHost.start(true), "1.0.0", true, "player-1", null, null);

            // The restored event is signed and accepted, then its row is deleted.
            assertTrue(TestHost.await(() -> stub.received("AppLog/AddAppStartLog").stream()
                    .anyMatch(r -> event.id.equals(r.fields.get("TASK_ID"))), 10_000));
            assertTrue(TestHost.await(() -> !inDb(event.id), 10_000));
            assertEquals("restored_start", stub.received("AppLog/AddAppStartLog").get(0).fields.get("action"));

            // The restored crash report goes to the report callback, then its row is deleted.
            assertTrue(TestHost.await(() -> calls.stream().anyMatch(c -> (int) c[0] == ReportInfo.Type.CRASH
                    && String.valueOf(((Map<?, ?>) c[1]).get("content")).contains("boom")), 10_000));
            assertTrue(TestHost.await(() -> !inDb(crash.id), 10_000));

            // A row that does not parse is skipped and left alone.
            assertTrue(inDb(junk.id));
        } finally {
            stub.stop();
            Q1ApmSDK.registerReportCallbackV2(null);
        }
    }

    private static boolean inDb(String id) {
        return TaskDBHelper.getInstance().queryAllTask().stream().anyMatch(t -> id.equals(t.id));
    }
}
