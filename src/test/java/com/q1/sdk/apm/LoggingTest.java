/*
 * Checks how LogUtils routes each level to the console, the main log files and LOG reports,
 * according to its level setters, its on/off switch and a properties file. setUp resets the config
 * to the local default and registers a report callback that keeps only this tag's reports, as
 * "type:message". The helpers console() and file() reduce the console and file output to level
 * letter plus message, so each test compares plain string lists.
 */
package com.q1.sdk.apm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.iget.flog.Flog;
import com.iget.flog.LogInfo;
import com.q1.sdk.apm.config.GlobalConfig;
import com.q1.sdk.apm.core.Q1ApmSDK;
import com.q1.sdk.apm.log.LogUtils;
import com.q1.sdk.apm.manager.FilePropertiesManager;
import com.q1.sdk.apm.task.TaskManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Job 8: each level goes to the console, the main log file and the LOG report by the switches. */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
    /**
     * Every message is logged under this tag; reports are matched by a log_detail that starts with
     * "LogT,".
     */
    private static final String TAG = "LogT";
    /**
     * Filled from the report callback while assertReports polls it, hence a concurrent list.
     */
    private final List<String> reports = new java.util.concurrent.CopyOnWriteArrayList<>();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestHost.start(false);
        FilePropertiesManager.getInstance().initProperties(app); // no properties file: no debug switch
        GlobalConfig.setConfigBean(GlobalConfig.localDefaultConfig()); // console VERBOSE, file ALL, report ERROR
        Q1ApmSDK.registerReportCallbackV2((type, map) -> {
            String detail = String.valueOf(map.get("log_detail"));
            if (detail.startsWith(TAG + ",")) {
                // For example, an error "a-e" becomes "2:a-e"; type 2 is what every expected entry
                // here carries.
                reports.add(type + ":" + detail.substring(TAG.length() + 1));
            }
        });
        // Starts the TaskManager consumer that carries queued reports to the callback.
        TaskManager.getInstance().startConsuming();
    }

    @Test
    public void levelsChooseConsoleFileAndReport() throws Exception {
        // Under the default levels, all five lines reach the console and the file, and only the
        // error is reported.
        logAll("a");
        LogUtils.setConsoleLogLevel(LogUtils.LEVEL_WARNING);
        LogUtils.setFileLogLevel(LogUtils.LEVEL_INFO);
        LogUtils.setReportLogLevel(LogUtils.LEVEL_WARNING);
        logAll("b");
        LogUtils.setReportLogLevel(LogUtils.LEVEL_INFO); // not accepted: ERROR
        logAll("c");

        assertEquals(List.of("Va-v", "Da-d", "Ia-i", "Wa-w", "Ea-e", "Wb-w", "Eb-e", "Wc-w", "Ec-e"), console());
        assertEquals(List.of("Va-v", "Da-d", "Ia-i", "Wa-w", "Ea-e", "Ib-i", "Wb-w", "Eb-e", "Ic-i", "Wc-w", "Ec-e"),
                file());
        // assertReports sorts, so "2:b-e" comes before "2:b-w" by text, not by logging order.
        assertReports("2:a-e", "2:b-e", "2:b-w", "2:c-e");
    }

    @Test
    public void switchesAndPropertiesFile() throws Exception {
        // With reports at WARNING and the file at ERROR, d-w reaches console and report, and d-e
        // reaches all three.
        LogUtils.setReportLogLevel(LogUtils.LEVEL_WARNING);
        LogUtils.setFileLogLevel(LogUtils.LEVEL_ERROR);
        assertTrue(LogUtils.w(TAG, "d-w")); // console and report, not the file
        LogUtils.e(TAG, "d-e");

        LogUtils.setLogOpen(false);
        // While logging is off, the call returns false and e-e appears nowhere.
        assertFalse(LogUtils.e(TAG, "e-e"));
        LogUtils.write2File("wdir", "wtag", "w-msg"); // ignores the switches
        // write2File puts its file in a subfolder named by its first argument under logDir.
        String written = new String(Files.readAllBytes(new File(LogUtils.logDir, "wdir").listFiles()[0].toPath()));
        assertTrue(written, written.contains("wtag") && written.contains("w-msg"));

        // The file goes in the app's external files dir under FilePropertiesManager.FILE_NAME;
        // initProperties then re-reads it.
        Files.write(new File(app.getExternalFilesDir(null), FilePropertiesManager.FILE_NAME).toPath(),
                "debugLog=true\nlogLevel=5\n".getBytes());
        FilePropertiesManager.getInstance().initProperties(app);
        LogUtils.setLogOpen(false); // kept on by debugLog
        LogUtils.setConsoleLogLevel(LogUtils.LEVEL_VERBOSE); // replaced by logLevel=5
        LogUtils.setFileLogLevel(LogUtils.LEVEL_ALL);
        // f-i reaches the file (level ALL) but, under logLevel=5, not the console, and not the
        // report, which stays at WARNING.
        LogUtils.i(TAG, "f-i");
        LogUtils.e(TAG, "f-e");

        assertEquals(List.of("Wd-w", "Ed-e", "Ef-e"), console());
        assertEquals(List.of("Ed-e", "If-i", "Ef-e"), file());
        assertReports("2:d-e", "2:d-w", "2:f-e");
    }

    @Test
    public void aFailingFileLoggerStaysInsideTheLogCall() {
        // The replacement default logger throws on every write, so file output fails for every
        // call below.
        com.iget.flog.Log.setDefault(new Flog(LogUtils.logDir, "log", 1000L, 5) {
            @Override
            public synchronized void write(LogInfo info, byte[] data) {
                throw new IllegalStateException("released");
            }
        });
        // Both calls still return true and still reach the console, so the failure stays inside
        // the call.
        assertTrue(LogUtils.w(TAG, "g-w"));
        assertTrue(LogUtils.e(TAG, "g-e"));
        assertEquals(List.of("Wg-w", "Eg-e"), console());
    }

    private static void logAll(String p) {
        LogUtils.v(TAG, p + "-v");
        LogUtils.d(TAG, p + "-d");
        LogUtils.i(TAG, p + "-i");
        LogUtils.w(TAG, p + "-w");
        LogUtils.e(TAG, p + "-e");
    }

    /** Level letter + message of this tag's console lines. */
    private static List<String> console() {
        // ShadowLog keeps Android priorities, VERBOSE 2 to ERROR 6, which index this string: 2
        // gives 'V' and 6 gives 'E'.
        return ShadowLog.getLogsForTag(TAG).stream().map(l -> "??VDIWE".charAt(l.type) + l.msg)
                .collect(Collectors.toList());
    }

    /** Level letter + message of this tag's lines in the main log files ("time L/tag pid/tid msg"). */
    private static List<String> file() throws Exception {
        List<String> lines = new ArrayList<>();
        // Only main logs (log_*.log) are read; files from write2File sit in subfolders.
        for (File f : new File(LogUtils.logDir).listFiles((d, n) -> n.startsWith("log_") && n.endsWith(".log"))) {
            for (String line : Files.readAllLines(f.toPath())) {
                String[] parts = line.split(" ");
                // Five parts means the time takes two parts, parts[2] is "L/tag" and parts[4] is
                // the message; a message with a space would give more parts and be skipped, and no
                // message here has one.
                if (parts.length == 5 && parts[2].endsWith("/" + TAG)) {
                    lines.add(parts[2].charAt(0) + parts[4]);
                }
            }
        }
        return lines;
    }

    private void assertReports(String... expected) throws Exception {
        List<String> want = List.of(expected);
        // Reports arrive asynchronously and in no fixed order, so the sorted list is compared,
        // retrying for up to 10 s; the failure message shows what arrived.
        assertTrue(reports.toString(), TestHost.await(() -> reports.stream().sorted().collect(Collectors.toList()).equals(want), 10_000));
    }
}
