/*
 * Checks that Q1ApmSDK's property setters store values readable through Properties. Empty or null
 * uid and domain keep earlier values, and a null RADID is dropped. The deprecated two-argument
 * putProperties keeps the stored uuid and leads to config and task requests to the stub.
 */
package com.q1.sdk.apm;

import static org.junit.Assert.*;

import com.q1.sdk.apm.config.GlobalConfig;
import com.q1.sdk.apm.core.Q1ApmSDK;
import com.q1.sdk.apm.report.Properties;
import com.q1.sdk.apm.stub.BackendStub;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PropertiesTest {

    @Test
    public void storedPropertiesAreReadBack() throws Exception {
        TestHost.start(true);
        // The four-argument form sets version, overseas flag, uid and domain.
        Q1ApmSDK.putProperties("1.0", false, "uid-1", "example.com");
        Q1ApmSDK.putRadid("radid-1");
        Q1ApmSDK.putRsid("rsid-1");
        Map<String, Object> pub = Properties.getPublicProperties();
        assertEquals("1.0", pub.get("q1sdkVer"));
        assertEquals(Boolean.FALSE, pub.get("isOverSea"));
        assertEquals("uid-1", pub.get("uuid"));
        assertEquals("example.com", pub.get("domain"));
        assertEquals("radid-1", pub.get("RADID"));
        assertEquals("rsid-1", pub.get("RSID"));

        // Empty uid and domain keep the earlier values.
        Q1ApmSDK.putProperties("2.0", true, "", "");
        assertEquals("2.0", Properties.getParam("q1sdkVer"));
        assertEquals(Boolean.TRUE, Properties.getParam("isOverSea"));
        assertEquals("uid-1", Properties.getParam("uuid"));
        assertEquals("example.com", Properties.getParam("domain"));

        // The three-argument form with a null uid keeps uid-1; a non-null uid replaces it.
        Q1ApmSDK.putProperties("3.0", false, null);
        assertEquals("uid-1", Properties.getParam("uuid"));
        Q1ApmSDK.putProperties("3.0", false, "uid-2");
        assertEquals("uid-2", Properties.getParam("uuid"));
        assertEquals(Boolean.FALSE, Properties.getParam("isOverSea"));

        // A null value is left out of the public properties (they go into a ConcurrentHashMap).
        Q1ApmSDK.putRadid(null);
        assertFalse(Properties.getPublicProperties().containsKey("RADID"));
        // Removing RADID leaves the other keys, here in the JSON form.
        assertEquals("rsid-1", Properties.getJsonPublicProperties().getString("RSID"));
    }

    @Test
    public void deprecatedOverloadStoresAndAsksTheBackend() throws Exception {
        TestHost.start(true);
        BackendStub stub = new BackendStub(GlobalConfig.defaultConfig);
        stub.start();
        try {
            Q1ApmSDK.putProperties("1.0", true, "uid-1");
            // Changes the version and keeps the uuid from the call before.
            Q1ApmSDK.putProperties("4.0", true);
            assertEquals("4.0", Properties.getParam("q1sdkVer"));
            assertEquals("uid-1", Properties.getParam("uuid"));
            // The requests are sent asynchronously, so both are awaited for up to 10 s.
            assertTrue(TestHost.await(() -> !stub.received("MGetConfigData").isEmpty()
                    && !stub.received("apm/task").isEmpty(), 10_000));
            // The first config request already carries the later version, 4.0.
            assertEquals("4.0", stub.received("MGetConfigData").get(0).fields.get("sdkVersion"));
        } finally {
            stub.stop();
        }
    }
}
