/*
 * Deprecated WorkManager worker that reads a task id from its input data, logs it under the tag
 * Q1SDK_APM_TASK and reports success, performing no other work in the code shown.
 */
package com.q1.sdk.apm.work;

import android.content.Context;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.q1.sdk.apm.task.consumer.UploadFileConsumer;

@Deprecated
public class UploadFileWorker extends Worker {

    private UploadFileConsumer mUploadFileConsumer = new UploadFileConsumer();

    public UploadFileWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Data inputData = getInputData();

        // Data.getString returns null when no TASK_ID was supplied, so the log line then ends in
        // "null" rather than failing.
        String taskId = inputData.getString("TASK_ID");
        inputData.getString("FILE_PATH");
        Log.d("Q1SDK_APM_TASK", "UploadFileWorker 消费了任务 id: " + taskId);

        return ListenableWorker.Result.success();
    }
}
