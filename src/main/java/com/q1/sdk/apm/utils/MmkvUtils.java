package com.q1.sdk.apm.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.q1.sdk.apm.base.Q1InitProvider;

/**
 * The SDK's key-value store (the cached remote config, worker notes). MMKV's native library
 * cannot load everywhere, so it is kept in SharedPreferences.
 */
public class MmkvUtils {
    private static class SingleHolder {
        private static final MmkvUtils INSTANCE = new MmkvUtils();
    }

    public static MmkvUtils getInstance() {
        return SingleHolder.INSTANCE;
    }

    private SharedPreferences prefs() {
        return Q1InitProvider.context.getSharedPreferences("q1_apm_mmkv", Context.MODE_PRIVATE);
    }

    public void put(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public String getString(String key, String def) {
        return prefs().getString(key, def);
    }
}
