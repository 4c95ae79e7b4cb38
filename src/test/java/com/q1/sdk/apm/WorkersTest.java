/*
 * Runs the two WorkManager workers by calling doWork on the test thread, with WorkerParameters
 * built by hand instead of through a WorkManager queue. One test checks that TestWorker stores a
 * timestamped note in MMKV. The other checks that UploadFileWorker reads TASK_ID from its input
 * data and logs it.
 */
package com.q1.sdk.apm;

import static org.junit.Assert.*;

import android.app.Application;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.q1.sdk.apm.utils.MmkvUtils;
import com.q1.sdk.apm.work.TestWorker;
import com.q1.sdk.apm.work.UploadFileWorker;

import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WorkersTest {

    /**
     * Random id, the given input, no tags, run attempt 0 and a direct executor (Runnable::run), so
     * anything posted runs on the calling thread. The remaining services are null.
     */
    private static WorkerParameters params(Data data) {
        return new WorkerParameters(UUID.randomUUID(), data, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
    }

    @Test
    public void testWorkerStoresItsNote() throws Exception {
        Application app = TestHost.start(false);
        ListenableWorker.Result result = new TestWorker(app, params(Data.EMPTY)).doWork();
        assertEquals(ListenableWorker.Result.success(), result);
        String note = MmkvUtils.getInstance().getString("TestWorker", "");
        // The note must start with "TestWorker" and end in a yyyy-MM-dd HH:mm:ss time. It is
        // passed as the assert message, so a mismatch prints it.
        assertTrue(note, note.matches("TestWorker.*\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
    }

    @Test
    public void uploadFileWorkerReadsItsInput() throws Exception {
        Application app = TestHost.start(false);
        Data data = new Data.Builder().putString("TASK_ID", "t-42").putString("FILE_PATH", "/x.log").build();
        assertEquals(ListenableWorker.Result.success(), new UploadFileWorker(app, params(data)).doWork());
        // The worker's log line under the task tag must end with the TASK_ID from the input, "id:
        // t-42".
        assertTrue(ShadowLog.getLogsForTag("Q1SDK_APM_TASK").stream().anyMatch(l -> l.msg.endsWith("id: t-42")));
    }
}
