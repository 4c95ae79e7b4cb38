package com.q1.sdk.apm.utils.cpu;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

public class CpuHelper {
    private static final long SAMPLE_MILLIS = 100;

    /**
     * Despite the name, the share of CPU time that was idle over a short sample of /proc/stat, as
     * a percent string like "73.5%", or "unknown" when /proc/stat cannot be read (as on Android 8+
     * apps).
     */
    public static String getAvailMemory(Context context) {
        try {
            long[] first = readCpuTimes();
            Thread.sleep(SAMPLE_MILLIS);
            long[] second = readCpuTimes();
            long total = second[0] - first[0];
            if (total <= 0) {
                return "unknown";
            }
            return String.format(Locale.US, "%.1f%%", (second[1] - first[1]) * 100d / total);
        } catch (IOException | RuntimeException e) {
            return "unknown";
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "unknown";
        }
    }

    /**
     * {total, idle} jiffies from the "cpu" line; idle counts idle and iowait.
     */
    private static long[] readCpuTimes() throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/stat"))) {
            String[] fields = reader.readLine().trim().split("\\s+");
            long total = 0;
            for (int i = 1; i < fields.length; i++) {
                total += Long.parseLong(fields[i]);
            }
            long idle = Long.parseLong(fields[4]) + (fields.length > 5 ? Long.parseLong(fields[5]) : 0);
            return new long[]{total, idle};
        }
    }
}
