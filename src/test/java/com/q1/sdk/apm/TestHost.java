package com.q1.sdk.apm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host app for the tests: its manifest meta-data, and the start of the providers that the
 * library's manifest declares, as Android does before Application.onCreate.
 */
public final class TestHost {
    public static final String APP_KEY = "test-app-key";

    private TestHost() {
    }

    /** Sets the meta-data that the host app would give in its manifest. */
    public static Application app(boolean debug) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        Bundle metaData = new Bundle();
        metaData.putBoolean("q1_apm_debug", debug);
        metaData.putString("q1_apm_app_key", APP_KEY);
        info.applicationInfo.metaData = metaData;
        return app;
    }

    /** Creates every provider of the manifest from its declared class name. */
    @SuppressWarnings("unchecked")
    public static Application start(boolean debug) throws Exception {
        Application app = app(debug);
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo provider : providers) {
            Robolectric.setupContentProvider((Class<? extends ContentProvider>) Class.forName(provider.name));
        }
        return app;
    }

    /** Waits up to timeoutMillis for work on other threads; true once the condition holds. */
    public static boolean await(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }
}
