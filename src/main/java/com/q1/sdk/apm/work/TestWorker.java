/*
 * WorkManager worker that, each time it runs, stores a text entry holding the current formatted
 * time under the key "TestWorker" through the MmkvUtils singleton and then reports success.
 */
package com.q1.sdk.apm.work;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.q1.sdk.apm.task.consumer.UploadFileConsumer;
import com.q1.sdk.apm.utils.MmkvUtils;
import com.q1.sdk.apm.utils.TimeUtils;

public class TestWorker extends Worker {

    private UploadFileConsumer mUploadFileConsumer = new UploadFileConsumer();

    public TestWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        MmkvUtils.getInstance().put("TestWorker", "TestWorker存了一条数据，当前时间" + TimeUtils.getDate2(System.currentTimeMillis()));
        // Success is returned unconditionally, so WorkManager never retries or reschedules this
        // work as failed.
        return ListenableWorker.Result.success();
    }
}
