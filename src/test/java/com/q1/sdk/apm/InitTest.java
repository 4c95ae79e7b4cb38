/*
 * Exercises Q1ApmSDK.init on a Robolectric host against a local BackendStub. Test a checks that a
 * domestic init without a domain stores nothing. Test b checks that one full init sets the
 * properties, applies a cached config, wires the report bus, syncs the clock with the stub's
 * offset and fetches config and tasks once. Test c checks that empty cached configs leave the
 * config alone. The stub field exists so that tearDown can stop whichever backend a test started.
 */
package com.q1.sdk.apm;

import static org.junit.Assert.*;

import android.app.Application;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.q1.sdk.apm.bean.Message;
import com.q1.sdk.apm.config.GlobalConfig;
import com.q1.sdk.apm.core.Q1ApmSDK;
import com.q1.sdk.apm.message.MsgPublisher;
import com.q1.sdk.apm.report.EventListManager;
import com.q1.sdk.apm.report.Properties;
import com.q1.sdk.apm.stub.BackendStub;
import com.q1.sdk.apm.utils.MmkvUtils;
import com.q1.sdk.apm.utils.TimeSync;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

/**
 * Q1ApmSDK.init. Its remote requests run once per process, so the methods run in name order:
 * the refused domestic init first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InitTest {
    /**
     * The stub's clock runs this far ahead, so after a sync TimeSync should read about 3,600,000
     * ms past the system clock.
     */
    private static final long HOUR = 3600_000L;
    /**
     * Only test b sets this; JUnit makes a fresh instance per test, so it is null in a and c.
     */
    private BackendStub stub;

    @After
    public void tearDown() {
        // Tests a and c start no backend, so there is nothing to stop.
        if (stub != null) {
            stub.stop();
        }
    }

    @Test
    public void a_domesticInitWithoutDomainThrowsBeforeAnything() throws Exception {
        Application app = TestHost.start(true);
        AtomicInteger finished = new AtomicInteger();
        // With isOverSea false, both a null and an empty domain must be refused.
        for (String domain : new String[]{null, ""}) {
            assertThrows(RuntimeException.class,
                    () -> Q1ApmSDK.init(app, "2.0", false, "u2", domain, finished::incrementAndGet));
        }
        // These four checks show the refusal comes before any state changes: there is no
        // application, no stored version or uuid, and the callback never ran.
        assertNull(Q1ApmSDK.mApplication);
        assertNull(Properties.getParam("q1sdkVer"));
        assertNull(Properties.getParam("uuid"));
        assertEquals(0, finished.get());
    }

    @Test
    public void b_initStoresLoadsWiresSyncsFetchesOnceThenCallsBack() throws Exception {
        // The stub answers config requests with the default config text.
        stub = new BackendStub(GlobalConfig.defaultConfig);
        stub.setClockOffset(HOUR);
        stub.start();
        Application app = TestHost.start(true);
        // A cached config whose customParams break at the second element.
        JsonObject cached = JsonParser.parseString(GlobalConfig.defaultConfig).getAsJsonObject();
        // A blacklisted event in the cache is how the callback can tell that the cached config was
        // applied before it ran.
        JsonArray black = new JsonArray();
        black.add("cached_evt");
        cached.getAsJsonObject("result").add("reportBlackList", black);
        // The bare 7 stops the parse, so c1 is stored but c2 is not (see the c1/c2 asserts below).
        cached.getAsJsonObject("result").addProperty("customParams",
                "[{\"Key\":\"c1\",\"Value\":\"v1\"},7,{\"Key\":\"c2\",\"Value\":\"v2\"}]");
        // Stored under config_data before init, so init loads it from MMKV.
        MmkvUtils.getInstance().put("config_data", cached.toString());
        List<Map<String, Object>> reports = new CopyOnWriteArrayList<>();
        Q1ApmSDK.registerReportCallbackV2((type, map) -> reports.add(map));
        List<String> atFinish = new CopyOnWriteArrayList<>();

        // The callback records three facts at the moment it runs: the version, whether cached_evt
        // is blacklisted and whether mApplication is this app, e.g. "1.0,true,true".
        Q1ApmSDK.init(app, "1.0", true, "u1", null, () -> atFinish.add(Properties.getParam("q1sdkVer")
                + "," + EventListManager.getInstance().inBlackList("cached_evt") + "," + (Q1ApmSDK.mApplication == app)));

        // onInitFinish came once, after the properties, the cached config and the context were set.
        assertEquals(List.of("1.0,true,true"), atFinish);
        assertEquals(Boolean.TRUE, Properties.getParam("isOverSea"));
        assertEquals("u1", Properties.getParam("uuid"));
        // A null domain is not stored.
        assertNull(Properties.getParam("domain"));
        assertEquals("v1", Properties.getParam("c1"));
        assertNull(Properties.getParam("c2"));

        // The report bus reaches TaskManager, whose consumer is running.
        MsgPublisher.get().reportMsgBus().publishMsg(new Message(Message.Type.REPORT, "hello"));
        // The await polls for up to 10 s because delivery to the callback is asynchronous.
        assertTrue(TestHost.await(() -> reports.stream().anyMatch(m -> "hello".equals(m.get("content"))), 10_000));

        // Waits for one config fetch, one task fetch and an applied offset within 5 s of HOUR.
        assertTrue(TestHost.await(() -> stub.received("MGetConfigData").size() == 1
                && stub.received("apm/task").size() == 1
                && Math.abs(TimeSync.currentTimeMillis() - System.currentTimeMillis() - HOUR) < 5_000, 10_000));
        Map<String, String> configRequest = stub.received("MGetConfigData").get(0).fields;
        assertEquals(TestHost.APP_KEY, configRequest.get("appKey"));
        assertEquals("1.0", configRequest.get("sdkVersion"));
        assertEquals("u1", stub.received("apm/task").get(0).fields.get("uuid"));

        // A second init syncs the time again but does not fetch again.
        Q1ApmSDK.init(app, "1.0", true, "u1", null, null);
        assertTrue(TestHost.await(() -> stub.received("getservertime").size() == 2, 10_000));
        assertEquals(1, stub.received("MGetConfigData").size());
        assertEquals(1, stub.received("apm/task").size());
    }

    @Test
    public void c_anEmptyOrNullCachedConfigLeavesTheConfigAndInitFinishes() throws Exception {
        Application app = TestHost.start(true);
        // The interval is recorded first so it can be compared after both inits.
        int period = GlobalConfig.getConfigBean().blockedIntervalValue;
        AtomicInteger finished = new AtomicInteger();
        // The cases are an empty string and the JSON text null; neither may replace the config,
        // and onInitFinish must still fire each time, so finished ends at 2.
        for (String cached : new String[]{"", "null"}) {
            MmkvUtils.getInstance().put("config_data", cached);
            Q1ApmSDK.init(app, "1.0", true, "u1", null, finished::incrementAndGet);
        }
        assertEquals(2, finished.get());
        assertEquals(period, GlobalConfig.getConfigBean().blockedIntervalValue);
    }
}
