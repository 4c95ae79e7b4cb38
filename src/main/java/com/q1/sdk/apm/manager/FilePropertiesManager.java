package com.q1.sdk.apm.manager;

import android.content.Context;

import com.q1.sdk.apm.log.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Developer switches read from the plain properties file q1_apm.properties in the app's external
 * files dir: debugLog=true keeps logging on whatever the remote config says, and logLevel (0-5)
 * then sets the console level.
 */
public class FilePropertiesManager {
    public static final String FILE_NAME = "q1_apm.properties";

    private final Properties properties = new Properties();

    private static class SingleHolder {
        private static final FilePropertiesManager INSTANCE = new FilePropertiesManager();
    }

    public static FilePropertiesManager getInstance() {
        return SingleHolder.INSTANCE;
    }

    public void initProperties(Context context) {
        properties.clear();
        File file = new File(context.getExternalFilesDir(null), FILE_NAME);
        if (!file.isFile()) {
            return;
        }
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean debugLogOpen() {
        return Boolean.parseBoolean(properties.getProperty("debugLog"));
    }

    public int getLogLevel() {
        try {
            return Integer.parseInt(properties.getProperty("logLevel", "0").trim());
        } catch (NumberFormatException e) {
            return LogUtils.LEVEL_ALL;
        }
    }
}
