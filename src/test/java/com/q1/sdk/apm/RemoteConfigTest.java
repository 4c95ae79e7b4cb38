/*
 * Checks how a fetched config is applied. Test a serves a changed config and checks that it is
 * cached verbatim and applied to the config bean, the block frame count, the event and parameter
 * blacklists and custom params. Test b inits in release mode with no cache and no reachable
 * backend, then checks that the local default applies and that the failed time sync adds no clock
 * offset.
 */
package com.q1.sdk.apm;

import static org.junit.Assert.*;

import android.app.Application;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.q1.sdk.apm.block.BlockChecker;
import com.q1.sdk.apm.config.ConfigBean;
import com.q1.sdk.apm.config.GlobalConfig;
import com.q1.sdk.apm.core.Q1ApmSDK;
import com.q1.sdk.apm.report.EventListManager;
import com.q1.sdk.apm.report.Properties;
import com.q1.sdk.apm.report.PropertiesManager;
import com.q1.sdk.apm.stub.BackendStub;
import com.q1.sdk.apm.utils.MmkvUtils;
import com.q1.sdk.apm.utils.TimeSync;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The remote config is fetched once per process, so the fetch runs first; the default then
 * replaces it.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RemoteConfigTest {

    /**
     * Takes the default response and changes each field the tests check under its "result" object.
     */
    private static String remoteConfig() {
        JsonObject rsp = JsonParser.parseString(GlobalConfig.defaultConfig).getAsJsonObject();
        JsonObject r = rsp.getAsJsonObject("result");
        r.addProperty("logLevel", 2);
        r.addProperty("logcatLevel", 3);
        r.addProperty("reportLevel", 4);
        r.addProperty("blockedIntervalValue", 3000);
        // Eight fps is applied as 5 (see the asserts), which gives the frame count of 15.
        r.addProperty("blockedFps", 8);
        JsonArray events = new JsonArray();
        events.add("evt_x");
        r.add("reportBlackList", events);
        JsonArray params = new JsonArray();
        params.add("p_x");
        r.add("paramsBlackList", params);
        r.addProperty("customParams", "[{\"Key\":\"k1\",\"Value\":\"v1\"}]");
        return rsp.toString();
    }

    @Test
    public void a_fetchedConfigIsCachedAndApplied() throws Exception {
        String config = remoteConfig();
        BackendStub stub = new BackendStub(config);
        stub.start();
        try {
            Application app = TestHost.start(true);
            // Warnings are reported at this reportLevel; keep them away from the default callback.
            Q1ApmSDK.registerReportCallbackV2((type, map) -> { });
            Q1ApmSDK.init(app, "1.0", true, "u1", null, null);
            // customParams are the last step of setConfigBean.
            assertTrue(TestHost.await(() -> "v1".equals(Properties.getParam("k1")), 10_000));
        } finally {
            stub.stop();
        }
        // The cache holds the exact response text.
        assertEquals(config, MmkvUtils.getInstance().getString("config_data", null));
        ConfigBean bean = GlobalConfig.getConfigBean();
        assertEquals(2, bean.logLevel);
        assertEquals(3, bean.logcatLevel);
        assertEquals(4, bean.reportLevel);
        assertEquals(3000, bean.blockedIntervalValue);
        assertEquals(5, bean.blockedFps);
        // 3000 ms at 5 fps: 3 s × 5 = 15 frames.
        assertEquals(15, BlockChecker.BlockCheckConfig.getFrameCount());
        assertTrue(EventListManager.getInstance().inBlackList("evt_x"));
        assertTrue(PropertiesManager.getInstance().inBlackList("p_x"));
        // The two blacklists are separate: a blacklisted parameter is no blacklisted event.
        assertFalse(EventListManager.getInstance().inBlackList("p_x"));
    }

    @Test
    public void b_withoutCacheOrBackendTheDefaultAppliesAndTheClockStays() throws Exception {
        // Release mode: its hosts are not reachable here.
        Application app = TestHost.start(false);
        // No cached config exists at the start, so only the local default can apply.
        assertNull(MmkvUtils.getInstance().getString("config_data", null));
        Q1ApmSDK.init(app, "1.0", true, "u1", null, null);

        Gson gson = new Gson();
        // Bean and default are compared field by field through their Gson JSON trees.
        assertEquals(gson.toJsonTree(GlobalConfig.localDefaultConfig()), gson.toJsonTree(GlobalConfig.getConfigBean()));
        // The local default gives 10 frames, versus 15 for the fetched config.
        assertEquals(10, BlockChecker.BlockCheckConfig.getFrameCount());

        // The time sync fails and the clock keeps no offset.
        assertTrue(TestHost.await(() -> ShadowLog.getLogsForTag("Q1SDK_APM_Time").stream()
                .anyMatch(l -> l.msg.startsWith("startSync() failed")), 10_000));
        // Allows up to 1 s of difference against the system clock.
        assertEquals(0, TimeSync.currentTimeMillis() - System.currentTimeMillis(), 1_000);
    }
}
