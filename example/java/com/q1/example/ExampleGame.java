package com.q1.example;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Build;

import com.q1.sdk.apm.bean.BlockInfo;
import com.q1.sdk.apm.bean.CrashInfo;
import com.q1.sdk.apm.bean.Message;
import com.q1.sdk.apm.bean.ReportInfo;
import com.q1.sdk.apm.bean.Task;
import com.q1.sdk.apm.config.GlobalConfig;
import com.q1.sdk.apm.core.ExceptionListener;
import com.q1.sdk.apm.core.Q1ApmSDK;
import com.q1.sdk.apm.event.Event;
import com.q1.sdk.apm.message.MsgPublisher;
import com.q1.sdk.apm.stub.BackendStub;
import com.q1.sdk.apm.task.TaskFactory;
import com.q1.sdk.apm.task.TaskManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A short game under Robolectric, its host here: Android starts the library's provider from the
 * manifest, then the game inits the SDK, listens for exceptions and reports its start event to the
 * backend stand-in. Run with: mvn -B -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    @Test
    public void play() throws Exception {
        // The backend serves a config of its own: a 3 s jank period instead of the built-in 2.5 s.
        BackendStub backend = new BackendStub(GlobalConfig.defaultConfig.replace("\"blockedIntervalValue\": 2500", "\"blockedIntervalValue\": 3000"));
        backend.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            startProviders(app);

            CountDownLatch initDone = new CountDownLatch(1);
            Q1ApmSDK.init(app, "1.0.0", true, "player-1", null, initDone::countDown);
            System.out.println("init finished: " + initDone.await(5, TimeUnit.SECONDS));

            Q1ApmSDK.registerExceptionListener(new ExceptionListener() {
                @Override
                public void onCrash(CrashInfo crashInfo) {
                    System.out.println("crash: " + crashInfo);
                }

                @Override
                public void onBlock(BlockInfo blockInfo) {
                    System.out.println("jank: " + blockInfo.frame_cost + " ms");
                }
            });

            CountDownLatch reported = new CountDownLatch(1);
            MsgPublisher.getOrdinaryMsgBus().registerObserver(message -> {
                if (message.type == Message.Type.REPORT_SUCCESS) {
                    reported.countDown();
                }
            });
            reportStart();

            boolean accepted = reported.await(10, TimeUnit.SECONDS);
            // The remote config arrives on its own thread; give it a few seconds.
            for (int i = 0; i < 50 && GlobalConfig.getConfigBean().blockedIntervalValue != 3000; i++) {
                Thread.sleep(100);
            }
            System.out.println("config applied: blockedIntervalValue = " + GlobalConfig.getConfigBean().blockedIntervalValue);
            System.out.println("start event accepted by the backend: " + accepted + " " + backend.received("AppLog/AddAppStartLog"));
        } finally {
            backend.stop();
        }
    }

    /** What Android does for each provider that the manifest declares. */
    @SuppressWarnings("unchecked")
    private static void startProviders(Application app) throws Exception {
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo provider : providers) {
            Robolectric.setupContentProvider((Class<? extends ContentProvider>) Class.forName(provider.name));
        }
    }

    /** The game's start event, queued the way the game's reporter hands it to the SDK. */
    private static void reportStart() {
        Map<String, Object> params = new HashMap<>();
        params.put("action", "onCreate");
        params.put("PID", 1);
        params.put("APPID", 1001);
        params.put("OS", "Android");
        params.put("MOD", Build.MODEL);
        params.put("VER", Build.VERSION.RELEASE);
        params.put("MAC", "02:00:00:00:00:00");
        params.put("UUID", "player-1");
        params.put("RADID", "0");
        params.put("RSID", "0");
        params.put("StartTime", System.currentTimeMillis() / 1000);
        Task task = TaskFactory.createReportTask();
        task.taskInfo = new ReportInfo(ReportInfo.Type.EVENT, new Event().params(params).eventType(1));
        TaskManager.getInstance().addTask(task);
    }
}
