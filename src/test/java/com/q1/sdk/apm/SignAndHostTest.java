/*
 * Checks the request signing of HttpHelper.putSignParams and the host that Router picks for each
 * command in every combination of debug mode and region. The expected signatures are computed
 * independently by hmac, which uses the app key that TestHost writes into the manifest meta-data.
 * Debug mode comes from that meta-data, the region flag comes from putProperties, and both are set
 * before the code under test is called.
 */
package com.q1.sdk.apm;

import static org.junit.Assert.*;

import com.q1.sdk.apm.core.Q1ApmSDK;
import com.q1.sdk.apm.network.HttpHelper;
import com.q1.sdk.apm.network.Router;
import com.q1.sdk.apm.network.Router.Cmd;
import com.q1.sdk.apm.report.BcReporterHelper;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignAndHostTest {

    /**
     * Lowercase two-digit hex of HMAC-SHA256 over the UTF-8 data, keyed with TestHost.APP_KEY.
     */
    private static String hmac(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(TestHost.APP_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Test
    public void signsSortedLowercaseParamsThenEncodes() throws Exception {
        TestHost.start(true);
        Q1ApmSDK.putProperties("1.0", true, "u1");
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("Uid", "a b&c");
        params.put("ts", 123);
        params.put("appId", "7");
        String sign = HttpHelper.putSignParams(params, Collections.singletonMap("x", 1));
        // The signed text shows the rules. Keys are lowercased and sorted (appid, body, ts, uid),
        // the JSON body is added as "body", and values go in unencoded. "a b&c" stays raw even
        // though it contains "&".
        assertEquals(hmac("appid=7&body={\"x\":1}&ts=123&uid=a b&c"), sign);
        assertEquals(sign, params.get("Sign"));
        assertFalse(params.containsKey("sign"));
        // After signing, the values are URL-encoded in place ("a b&c" becomes "a+b%26c") and
        // numbers become strings, while key case is kept ("Uid").
        assertEquals("a+b%26c", params.get("Uid"));
        assertEquals("123", params.get("ts"));

        Q1ApmSDK.putProperties("1.0", false, "u1", "example.com");
        params = new LinkedHashMap<>();
        params.put("B", "2");
        params.put("a", "1");
        sign = HttpHelper.putSignParams(params, Collections.emptyMap());
        // An empty body adds no body entry, and "B" is lowercased so that it sorts after "a".
        assertEquals(hmac("a=1&b=2"), sign);
        // The signature field is named "sign" when the overseas flag is false and "Sign" when it
        // is true, as in the first half.
        assertEquals(sign, params.get("sign"));
        assertFalse(params.containsKey("Sign"));
    }

    /**
     * Changes only the meta-data and the region, runs BcReporterHelper.apmInit, then checks the
     * hosts in the order LOG_START, QueryLogUploadTask, MSyncTime, CONFIG. The assert message
     * names the case.
     */
    private static void assertHosts(boolean debug, boolean overSea, String... hosts) throws Exception {
        TestHost.app(debug);
        Q1ApmSDK.putProperties("1.0", overSea, "u1", "example.com");
        BcReporterHelper.apmInit();
        Cmd[] cmds = {Cmd.LOG_START, Cmd.QueryLogUploadTask, Cmd.MSyncTime, Cmd.CONFIG};
        for (int i = 0; i < cmds.length; i++) {
            assertEquals(debug + "/" + overSea + "/" + cmds[i], hosts[i], Router.getHost(cmds[i]));
        }
    }

    @Test
    public void hostsByModeAndRegion() throws Exception {
        // start runs once to create the providers; assertHosts later calls only app(debug).
        TestHost.start(true);
        assertHosts(true, true, "http://appdata.debug.example:800/api/",
                "http://sdk-overseas-api.dev.example/api/overseas/sdk/v2/",
                "http://appdata.debug.example:800/api/", "http://passport.debug.example:800/mapi.asmx/");
        // In domestic debug mode, LOG_START uses the domain given to putProperties. MSyncTime's
        // "host" in both domestic cases is a full URL that already ends in accounts/date.
        assertHosts(true, false, "http://appdata.example.com/api/",
                "http://sdkapi.debug.example:800/api/sdk/v2/",
                "https://sdkapi.example/api/sdk/v2/accounts/date", "http://passport.debug.example:800/mapi.asmx/");
        assertHosts(false, true, "https://appdata-ea.example/api/",
                "https://sdkapi-ea.example/api/overseas/sdk/v2/",
                "https://appdata-ea.example/api/", "https://passport-ea.example/mapi.asmx/");
        assertHosts(false, false, "https://appdata.example.com/api/",
                "https://sdkapi.example.com/api/sdk/v2/",
                "https://sdkapi.example/api/sdk/v2/accounts/date", "https://passport-ea.example/mapi.asmx/");
        // makeUrl appends the command's path to its host, here "apm/task". MSyncTime's host is
        // already the whole URL, so it comes back unchanged.
        assertEquals("https://sdkapi.example.com/api/sdk/v2/apm/task", Router.makeUrl(Cmd.QueryLogUploadTask));
        assertEquals("https://sdkapi.example/api/sdk/v2/accounts/date", Router.makeUrl(Cmd.MSyncTime));
    }
}
