/*
 * Reads the system-wide available memory from ActivityManager: a momentary figure for the whole
 * device, not this process's usage.
 */
package com.q1.sdk.apm.utils.memory;

import android.app.ActivityManager;
import android.content.Context;

public class MemoryInfo {

    /**
     * The system's available memory in bytes (ActivityManager.MemoryInfo.availMem), 0 without a
     * context.
     */
    public static long getAvailMemory(Context context) {
        if (context == null) {
            return 0;
        }
        // Needs a Context that provides the activity service. A null context has already returned
        // 0.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.availMem;
    }
}
