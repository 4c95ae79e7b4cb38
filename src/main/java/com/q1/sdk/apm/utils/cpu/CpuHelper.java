package com.q1.sdk.apm.utils.cpu;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

public class CpuHelper {

    /**
     * Despite the name, the share of CPU time that was idle (idle and iowait of the "cpu" line of
     * /proc/stat) as a percent string like "73.5%", or "unknown" when /proc/stat cannot be read (as
     * on Android 8+ apps). One read, with no wait, since it runs on the jank checker's thread.
     */
    public static String getAvailMemory(Context context) {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/stat"))) {
            String[] fields = reader.readLine().trim().split("\\s+");
            long total = 0;
            for (int i = 1; i < fields.length; i++) {
                total += Long.parseLong(fields[i]);
            }
            long idle = Long.parseLong(fields[4]) + (fields.length > 5 ? Long.parseLong(fields[5]) : 0);
            return total <= 0 ? "unknown" : String.format(Locale.US, "%.1f%%", idle * 100d / total);
        } catch (IOException | RuntimeException e) {
            return "unknown";
        }
    }
}
