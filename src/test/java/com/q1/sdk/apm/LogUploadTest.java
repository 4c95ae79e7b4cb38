/*
 * Checks that log-upload tasks served by the stub make init upload that day's main log and report
 * one status per task. A task for today, whose file exists, is uploaded and gets status 1. A task
 * for a day with no file gets status 2 and no upload.
 */
package com.q1.sdk.apm;

import static org.junit.Assert.*;

import android.app.Application;

import com.q1.sdk.apm.config.GlobalConfig;
import com.q1.sdk.apm.core.Q1ApmSDK;
import com.q1.sdk.apm.log.LogUtils;
import com.q1.sdk.apm.stub.BackendStub;
import com.q1.sdk.apm.stub.BackendStub.Received;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {

    @Test
    public void backendTaskUploadsThatDaysMainLogAndReportsStatus() throws Exception {
        // Formatted like the log file names (log_yyyyMMdd.log); Locale.US keeps the digits ASCII.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        BackendStub stub = new BackendStub(GlobalConfig.defaultConfig);
        // t1 names today, whose file the log line below creates; t2 names a day that has no file.
        stub.addUploadTask("t1", today);
        stub.addUploadTask("t2", "20000101");
        stub.start();
        try {
            Application app = TestHost.start(true);
            // Written before init so that today's file exists and holds known text when the task
            // runs.
            LogUtils.i("LogUploadTest", "line for the upload");
            Q1ApmSDK.init(app, "1.0", true, "u1", null, null);

            assertTrue(TestHost.await(() -> stub.received("apm/status").size() == 2, 10_000));
            // toMap throws on a repeated taskId, so this also shows one status per task.
            Map<String, String> status = stub.received("apm/status").stream()
                    .collect(Collectors.toMap(r -> r.fields.get("taskId"), r -> r.fields.get("status")));
            // A day without a log file fails.
            assertEquals(Map.of("t1", "1", "t2", "2"), status);

            List<Received> uploads = stub.received("apm/upload");
            assertEquals(1, uploads.size());
            Received upload = uploads.get(0);
            assertEquals("t1", upload.fields.get("taskId"));
            assertEquals("log_" + today + ".log", upload.fileName);
            assertEquals(upload.fileName, upload.fields.get("fileName"));
            assertTrue(new String(upload.fileBytes, StandardCharsets.UTF_8).contains("line for the upload"));
        } finally {
            stub.stop();
        }
    }
}
