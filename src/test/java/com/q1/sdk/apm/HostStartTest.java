package com.q1.sdk.apm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.q1.sdk.apm.bean.Message;
import com.q1.sdk.apm.log.LogUtils;
import com.q1.sdk.apm.message.MsgPublisher;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1. Jank watch is covered by JankTest, whose frames reach the BlockChecker the provider started. */
@RunWith(RobolectricTestRunner.class)
public class HostStartTest {

    @Test
    public void providerAppliesDefaultConfig() throws Exception {
        List<Throwable> previous = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.add(e));
        Application app = TestHost.start(false);

        // File logs: the main log of the app's log dir holds the setConfig line.
        File dir = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "q1_apm_log");
        assertEquals(dir.getPath(), LogUtils.logDir);
        StringBuilder text = new StringBuilder();
        for (File f : dir.listFiles((d, name) -> name.startsWith("log_") && name.endsWith(".log"))) {
            text.append(new String(Files.readAllBytes(f.toPath())));
        }
        assertTrue(text.toString(), text.toString().contains("setConfig(), logDir: " + dir.getPath()));

        // Crash watch: the default handler is now the SDK's and publishes a CRASH.
        List<Message> crashes = new ArrayList<>();
        MsgPublisher.get().crashMsgBus().registerObserver(crashes::add);
        RuntimeException boom = new RuntimeException("host-start-boom");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
        assertEquals(1, crashes.size());
        assertEquals(Message.Type.CRASH, crashes.get(0).type);
        assertTrue(crashes.get(0).msg.toString().contains("host-start-boom"));
        assertEquals(List.of(boom), previous);
    }
}
