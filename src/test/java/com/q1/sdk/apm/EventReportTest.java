/*
 * Tests event reporting against a local backend stub, collecting every ordinary-bus message.
 * Overseas start and user events must be posted with a TASK_ID, a 32-character Sign and an
 * eventTag, and then deleted. A failed post must leave the task stored. Black-listed events must
 * be dropped, and black-listed params stripped from both the form and ExtInfo. Domestic events
 * must go to the report callback with type EVENT and never be posted.
 */
package com.q1.sdk.apm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.q1.sdk.apm.bean.Message;
import com.q1.sdk.apm.bean.ReportInfo;
import com.q1.sdk.apm.bean.Task;
import com.q1.sdk.apm.config.GlobalConfig;
import com.q1.sdk.apm.core.Q1ApmSDK;
import com.q1.sdk.apm.db.TaskDBHelper;
import com.q1.sdk.apm.event.Event;
import com.q1.sdk.apm.message.IMessageObserver;
import com.q1.sdk.apm.message.MsgPublisher;
import com.q1.sdk.apm.report.EventListManager;
import com.q1.sdk.apm.report.PropertiesManager;
import com.q1.sdk.apm.stub.BackendStub;
import com.q1.sdk.apm.task.TaskFactory;
import com.q1.sdk.apm.task.TaskManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 6: events are signed and posted, failures kept, black lists applied, domestic ones handed to the callback. */
@RunWith(RobolectricTestRunner.class)
public class EventReportTest {
    /**
     * A stub built from the default config. The failure test stops it early to make posts fail.
     */
    private final BackendStub stub = new BackendStub(GlobalConfig.defaultConfig);
    private final List<Message> messages = new CopyOnWriteArrayList<>();
    /**
     * Collects every ordinary-bus message so that got() can search them by type and text.
     */
    private final IMessageObserver observer = messages::add;

    @Before
    public void setUp() throws Exception {
        stub.start();
        MsgPublisher.getOrdinaryMsgBus().registerObserver(observer);
    }

    @After
    public void tearDown() {
        MsgPublisher.getOrdinaryMsgBus().unRegisterObserver(observer);
        // Clears the V2 callback so that later tests take the callback they register, or none.
        Q1ApmSDK.registerReportCallbackV2(null);
        stub.stop();
    }

    @Test
    public void startAndUserEventsAreSignedPostedAndDeleted() throws Exception {
        // The boolean true selects the overseas path; the domestic test passes false.
        Q1ApmSDK.init(TestHost.start(true), "1.0.0", true, "player-1", null, null);
        Task start = task(1, startParams("game_start"));
        // Inserted first, so the later absence check shows that a successful report deletes a
        // stored row.
        TaskDBHelper.getInstance().insert(start); // as a stored task would be
        TaskManager.getInstance().addTask(start);
        assertTrue(TestHost.await(() -> got(Message.Type.REPORT_SUCCESS, start.id), 10_000));
        // The form is found by TASK_ID, which ReportConsumer adds to the event properties.
        Map<String, String> form = posted("AppLog/AddAppStartLog", start.id);
        assertEquals("game_start", form.get("action"));
        assertEquals(32, form.get("Sign").length());
        assertFalse(form.get("eventTag").isEmpty());
        // Deletion follows the success answer, so it is awaited separately.
        assertTrue(TestHost.await(() -> !inDb(start.id), 5_000));

        Map<String, Object> user = new HashMap<>();
        user.put("action", "role_login");
        for (String key : new String[]{"APPID", "MAC", "UUID", "RADID", "RSID", "LoginTime", "ServerID"}) {
            user.put(key, key.toLowerCase());
        }
        // eventType 2 takes the user-event path, which posts to AddAppLoginLog.
        Task login = task(2, user);
        TaskManager.getInstance().addTask(login);
        assertTrue(TestHost.await(() -> got(Message.Type.REPORT_SUCCESS, login.id), 10_000));
        assertEquals("role_login", posted("AppLog/AddAppLoginLog", login.id).get("action"));
    }

    @Test
    public void failedReportIsKeptInDatabase() throws Exception {
        Q1ApmSDK.init(TestHost.start(true), "1.0.0", true, "player-1", null, null);
        // With the stub stopped, the post fails.
        stub.stop();
        Task start = task(1, startParams("offline_start"));
        TaskManager.getInstance().addTask(start);
        // The failed task must end up in the database, announced by TASK_CONSUMED_FAIL.
        assertTrue(TestHost.await(() -> inDb(start.id), 10_000));
        assertTrue(got(Message.Type.TASK_CONSUMED_FAIL, start.id));
        assertFalse(got(Message.Type.REPORT_SUCCESS, start.id));
    }

    @Test
    public void blackListedEventAndParamAreDropped() throws Exception {
        Q1ApmSDK.init(TestHost.start(true), "1.0.0", true, "player-1", null, null);
        EventListManager.getInstance().addToBlackList("black_start");
        PropertiesManager.getInstance().addToBlackList("GameSecret");

        Task black = task(1, startParams("black_start"));
        TaskManager.getInstance().addTask(black);
        // The BLACK_EVENT message carries the dropped action's name.
        assertTrue(TestHost.await(() -> got(Message.Type.BLACK_EVENT, "black_start"), 10_000));
        // A dropped event is still reported as consumed, so it is deleted rather than retried.
        assertTrue(got(Message.Type.TASK_CONSUMED, black.id));

        Map<String, Object> params = startParams("white_start");
        params.put("GameSecret", "s3cret");
        Task white = task(1, params);
        TaskManager.getInstance().addTask(white);
        assertTrue(TestHost.await(() -> got(Message.Type.REPORT_SUCCESS, white.id), 10_000));
        Map<String, String> form = posted("AppLog/AddAppStartLog", white.id);
        // The black-listed param must be absent from the top-level form and from ExtInfo.
        assertFalse(form.containsKey("GameSecret"));
        assertFalse(form.get("ExtInfo").contains("GameSecret"));
        // No form posted for this path may carry the black-listed action.
        for (BackendStub.Received r : stub.received("AppLog/AddAppStartLog")) {
            assertFalse("black-listed event was posted", "black_start".equals(r.fields.get("action")));
        }
    }

    @Test
    public void domesticEventGoesToReportCallback() throws Exception {
        // false selects the domestic path, with "example.com" passed as the domain.
        Q1ApmSDK.init(TestHost.start(true), "1.0.0", false, "player-1", "example.com", null);
        List<Object[]> calls = new CopyOnWriteArrayList<>();
        Q1ApmSDK.registerReportCallbackV2((type, map) -> calls.add(new Object[]{type, map}));
        Task start = task(1, startParams("home_start"));
        TaskManager.getInstance().addTask(start);
        // On the callback path, ReportConsumer publishes TASK_CONSUMED right after calling back.
        assertTrue(TestHost.await(() -> got(Message.Type.TASK_CONSUMED, start.id), 10_000));
        // Filtered by action because other reports may reach the same callback.
        Object[] call = calls.stream().filter(c -> "home_start".equals(((Map<?, ?>) c[1]).get("action")))
                .findFirst().orElse(null);
        assertNotNull(call);
        assertEquals(ReportInfo.Type.EVENT, call[0]);
        assertTrue(stub.received("AppLog/AddAppStartLog").isEmpty());
    }

    private static Map<String, Object> startParams(String action) {
        Map<String, Object> params = new HashMap<>();
        params.put("action", action);
        params.put("PID", 1);
        params.put("APPID", 1001);
        params.put("OS", "Android");
        params.put("MOD", "robolectric");
        params.put("VER", "15");
        params.put("MAC", "02:00:00:00:00:00");
        params.put("UUID", "player-1");
        params.put("RADID", "0");
        params.put("RSID", "0");
        // StartTime is in seconds, not milliseconds.
        params.put("StartTime", System.currentTimeMillis() / 1000);
        return params;
    }

    /** A report task queued the way the game does it. */
    private static Task task(int eventType, Map<String, Object> params) {
        Task t = TaskFactory.createReportTask();
        // The body is an Event object, not JSON text, so ReportConsumer uses it without parsing.
        t.taskInfo = new ReportInfo(ReportInfo.Type.EVENT, new Event().params(params).eventType(eventType));
        return t;
    }

    private boolean got(int type, String text) {
        // A substring match, so a message holding the id or action within longer text also counts.
        return messages.stream().anyMatch(m -> m.type == type && String.valueOf(m.msg).contains(text));
    }

    private Map<String, String> posted(String path, String taskId) {
        // Throws AssertionError when nothing was posted for the task, which fails the calling
        // test.
        return stub.received(path).stream().filter(r -> taskId.equals(r.fields.get("TASK_ID")))
                .findFirst().orElseThrow(AssertionError::new).fields;
    }

    private static boolean inDb(String id) {
        return TaskDBHelper.getInstance().queryAllTask().stream().anyMatch(t -> id.equals(t.id));
    }
}
