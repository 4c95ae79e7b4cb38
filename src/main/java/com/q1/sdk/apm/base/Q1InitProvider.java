/*
 * Runs SDK setup when Android creates this provider at app start. It keeps the context in a static
 * field and registers activity lifecycle callbacks on the Application. It then builds a LogConfig
 * from GlobalConfig's ConfigBean and hands it to LogUtils. The query, insert, delete, update and
 * getType methods only return null or 0, so the provider acts purely as a setup hook and serves no
 * data.
 */
package com.q1.sdk.apm.base;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.q1.sdk.apm.config.ConfigBean;
import com.q1.sdk.apm.config.GlobalConfig;
import com.q1.sdk.apm.log.LogConfig;
import com.q1.sdk.apm.log.LogUtils;
import com.q1.sdk.apm.report.MetaUtils;
import com.q1.sdk.apm.utils.LifeCyclerCallback;

import java.io.File;

public class Q1InitProvider extends ContentProvider {
    public static final String TAG = "Q1SDK_APM_Init";
    /**
     * Assigned in onCreate, so it stays null until Android has created this provider.
     */
    public static Context context;

    public Q1InitProvider() {
    }

    public static boolean isApkInDebug() {
        return MetaUtils.isDebugMode();
    }

    @Override
    public boolean onCreate() {
        context = getContext();
        // The application context of an app process is its Application, which is what allows this
        // cast and the lifecycle registration.
        Application app = (Application) context.getApplicationContext();
        app.registerActivityLifecycleCallbacks(new LifeCyclerCallback());
        ConfigBean configBean = GlobalConfig.getConfigBean();
        LogConfig config = new LogConfig();
        config.logdir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + File.separator + "q1_apm_log";
        Log.d(TAG, "GlobalConfig.setConfigBean() logdir:" + config.logdir);
        // Only the public key and the retention days come from ConfigBean; level, file name prefix
        // and maximum file size are fixed values set here.
        config.pubkey = configBean.logKey;
        config.cachedays = configBean.logValidity;
        config.level = 0;
        config.nameprefix = "log";
        config.maxFileSize = 1000;
        LogUtils.setConfig(config);
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }


}
