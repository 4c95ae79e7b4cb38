/*
 * Tests the SDK's global report callback, both the default one that getGlobalReportCallback builds
 * and the ones set through registerReportCallback and registerReportCallbackV2. The first test
 * calls the default callback directly with a null map, a map without an action and maps with an
 * action. It then reads the SDK's log lines from ShadowLog. The second test runs init, sends error
 * logs through LogUtils and polls until the reports reach the registered callbacks on other
 * threads. tearDown unregisters both callbacks so that the next test starts without them.
 */
package com.q1.sdk.apm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.q1.sdk.apm.bean.ReportInfo;
import com.q1.sdk.apm.core.Q1ApmSDK;
import com.q1.sdk.apm.log.LogUtils;
import com.q1.sdk.apm.report.ReportCallback;
import com.q1.sdk.apm.task.TaskManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Job 12: the default report callback and the registered ones. */
@RunWith(RobolectricTestRunner.class)
public class ReportCallbackTest {

    /**
     * Runs after each test. Passing null to both register methods drops the callbacks, so one
     * test's callback cannot receive another test's reports.
     */
    @After
    public void tearDown() {
        Q1ApmSDK.registerReportCallback(null);
        Q1ApmSDK.registerReportCallbackV2(null);
    }

    @Test
    public void defaultCallbackNeedsActionAndFailsQuietlyWithoutHelper() throws Exception {
        // Only the manifest providers and putProperties are set up here, with no init call, so
        // apmReportEvent is driven by hand.
        TestHost.start(true);
        Q1ApmSDK.putProperties("1.0.0", false, "player-1", "example.com");
        ReportCallback callback = Q1ApmSDK.getGlobalReportCallback();
        // While nothing is registered, repeated calls to the getter return the same default
        // instance.
        assertSame(callback, Q1ApmSDK.getGlobalReportCallback());

        // A null map and a map without "action" are both rejected with a log line ("map == null"
        // and "map.get(action)" below), and the second map keeps its single entry.
        callback.apmReportEvent(null);
        Map<String, Object> noAction = new HashMap<>();
        noAction.put("level", 3);
        callback.apmReportEvent(noAction);
        assertEquals(1, noAction.size());
        assertTrue(logged("map == null"));
        assertTrue(logged("map.get(action)"));

        Map<String, Object> map = new HashMap<>();
        map.put("action", "cb_action");
        map.put("level", 3);
        callback.apmReportEvent(map);
        // The map held two entries, action and level, and now holds one. The callback removes an
        // entry from the caller's map, which is why "action" is put again before the map is reused
        // below.
        assertEquals(1, map.size());
        assertTrue(logged("action: cb_action"));
        // The domestic helper class is looked up and missing here.
        assertTrue(logged("ClassNotFoundException: com.q1.sdk.helper.ReportHelper"));

        // Its warnings are not reported, so with WARNING reports they do not come back to it.
        LogUtils.setReportLogLevel(LogUtils.LEVEL_WARNING);
        // Queued reports are handled only once the TaskManager consumer is running, so it is
        // started before the second call.
        TaskManager.getInstance().startConsuming();
        map.put("action", "cb_again");
        callback.apmReportEvent(map);
        Thread.sleep(1000);
        // Exactly two ClassNotFoundException lines, one from each call with an action. A third
        // would mean a warning logged by the callback was reported back into it. The one-second
        // sleep gives the consumer thread time to run.
        assertEquals(2, ShadowLog.getLogsForTag(Q1ApmSDK.TAG).stream()
                .filter(l -> l.msg.contains("ClassNotFoundException")).count());
    }

    @Test
    public void registeredCallbacksGetReportsV2First() throws Exception {
        // The callbacks add from SDK worker threads while the test thread streams over the lists,
        // hence CopyOnWriteArrayList.
        List<Map<String, Object>> v1 = new CopyOnWriteArrayList<>();
        List<Object[]> v2 = new CopyOnWriteArrayList<>();
        ReportCallback callback = v1::add;
        Q1ApmSDK.registerReportCallback(callback);
        Q1ApmSDK.init(TestHost.start(true), "1.0.0", false, "player-1", "example.com", null);

        // An error log reaches the callback as a map with action "apm_log" and log_detail
        // "tag,message", here "CbTest,first".
        LogUtils.e("CbTest", "first");
        assertTrue(TestHost.await(() -> v1.stream().anyMatch(m -> "CbTest,first".equals(m.get("log_detail"))
                && "apm_log".equals(m.get("action"))), 10_000));

        // V2 receives the report type as well as the map; each call is stored as a {type, map}
        // pair.
        Q1ApmSDK.registerReportCallbackV2((type, map) -> v2.add(new Object[]{type, map}));
        LogUtils.e("CbTest", "second");
        assertTrue(TestHost.await(() -> v2.stream().anyMatch(c -> (int) c[0] == ReportInfo.Type.LOG
                && "CbTest,second".equals(((Map<?, ?>) c[1]).get("log_detail"))), 10_000));
        // V1 is still registered (the assertSame below shows this), yet the second log went only
        // to V2.
        assertTrue(v1.stream().noneMatch(m -> "CbTest,second".equals(m.get("log_detail"))));

        // Without a registered callback the getter builds the default one again.
        assertSame(callback, Q1ApmSDK.getGlobalReportCallback());
        Q1ApmSDK.registerReportCallback(null);
        ReportCallback rebuilt = Q1ApmSDK.getGlobalReportCallback();
        assertNotNull(rebuilt);
        // After null is registered, the getter builds a fresh default callback rather than handing
        // back the old registered one.
        assertNotSame(callback, rebuilt);
    }

    /**
     * Matches any logged message under the SDK tag that contains the text, so a line logged by an
     * earlier call in the same test still counts.
     */
    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag(Q1ApmSDK.TAG).stream().anyMatch(l -> l.msg.contains(text));
    }
}
