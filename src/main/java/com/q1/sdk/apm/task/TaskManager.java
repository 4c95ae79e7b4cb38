/*
 * Queues APM work as Task objects in three priority queues, report, file write and file upload,
 * each drained by its own thread while loopTaskStarted is true. Work arrives through addTask or
 * the message observer: CRASH, BLOCK and REPORT messages become report tasks, and the reporter's
 * TASK_CONSUMED and TASK_CONSUMED_FAIL replies delete the task from the database or save it there.
 * New tasks with status 0 are kept in mTaskHashMap by id so a failure reply can find them; tasks
 * reloaded from the database at construction are marked status 2 and skip the map. startConsuming
 * must be called for any queue to drain.
 */
package com.q1.sdk.apm.task;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.gson.Gson;
import com.q1.common.util.GsonUtils;
import com.q1.sdk.apm.base.Q1InitProvider;
import com.q1.sdk.apm.bean.BlockInfo;
import com.q1.sdk.apm.bean.Message;
import com.q1.sdk.apm.bean.ReportInfo;
import com.q1.sdk.apm.bean.Task;
import com.q1.sdk.apm.bean.UploadFileTaskExtraInfo;
import com.q1.sdk.apm.db.TaskDBHelper;
import com.q1.sdk.apm.event.Event;
import com.q1.sdk.apm.log.LogUtils;
import com.q1.sdk.apm.message.IMessageObserver;
import com.q1.sdk.apm.task.consumer.ReportConsumer;
import com.q1.sdk.apm.task.consumer.UploadFileConsumer;
import com.q1.sdk.apm.task.consumer.WriteLogConsumer;
import com.q1.sdk.apm.utils.Exceptions;
import com.q1.sdk.apm.utils.JsonUtil;
import com.q1.sdk.apm.work.UploadFileWorker;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskManager implements IMessageObserver {

    public static final String TAG = "Q1SDK_APM_TASK";

    /**
     * Set by startConsuming and cleared by release; each loop checks it only before its next
     * round, so a thread blocked in take() keeps waiting and handles one more task after release.
     */
    private boolean loopTaskStarted = false;
    private Runnable checkTaskRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtils.d(TAG, "TaskManager, 开始检查数据库中未消费任务");
            // Runs once on the pool from the constructor. Each stored task gets status 2 before
            // addTask, which keeps it out of mTaskHashMap, and its type picks its queue; report
            // tasks come back with a JSON String taskInfo that addTask rebuilds.
            List<Task> tasks = TaskDBHelper.getInstance().queryAllTask();
            for (int i = 0; i < tasks.size(); ++i) {
                Task task = tasks.get(i);
                LogUtils.d(TAG, "数据库中未消费任务： " + task.toString());
                task.status = 2;
                addTask(task);
            }
        }
    };

    private Runnable reportRunnable = new Runnable() {
        @Override
        public void run() {
            while (loopTaskStarted) {
                try {
                    // A report task is taken only when the consumer reports spare capacity;
                    // otherwise the thread sleeps 300 ms and asks again, and take() still blocks
                    // if the queue is empty.
                    if (mReportConsumer.couldConsumeTask()) {
                        Task task = reportTasks.take();


                        LogUtils.i(TAG , "reportRunnable 取到任务：taskId: " + task.id + ", task: " + mGson.toJson(task));

                        // When customTask returns true the task leaves mTaskHashMap, after which a
                        // TASK_CONSUMED_FAIL for its id saves nothing.
                        boolean consume = mReportConsumer.customTask(task);
                        if (consume) {
                            mTaskHashMap.remove(task.id);
                        }
                        continue;
                    }
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };


    private Runnable writeFileRunnable = new Runnable() {
        @Override
        public void run() {
            while (loopTaskStarted) {
                try {
                    // Same capacity check, 300 ms back-off and map removal as the report loop,
                    // applied to file write tasks.
                    if (mWriteLogConsumer.couldConsumeTask()) {
                        Task task = writeFileTasks.take();
                        boolean consume = mWriteLogConsumer.customTask(task);

                        if (consume) {
                            mTaskHashMap.remove(task.id);
                        }
                        continue;
                    }
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private Runnable checkUploadFileRunnable = new Runnable() {
        @Override
        public void run() {
            while (loopTaskStarted) {
                try {
                    // Upload tasks are taken with no capacity check and customTask's result is not
                    // used, so this loop does not remove them from mTaskHashMap.
                    Task task = upLoadFileTasks.take();
                    Log.d(TAG , "上传文件，取出任务 id: " + task.id);

                    mUploadFileConsumer.customTask(task);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private Thread reportThread;
    private Thread writeFileThread;
    private Thread uploadFileThread;

    /**
     * Maps task id to task for tasks added with status 0; TASK_CONSUMED and a true customTask
     * result remove entries, and TASK_CONSUMED_FAIL reads them to write the task to the database.
     */
    private ConcurrentHashMap<String, Task> mTaskHashMap;
    private Gson mGson;
    private ReportConsumer mReportConsumer;
    private WriteLogConsumer mWriteLogConsumer;
    private UploadFileConsumer mUploadFileConsumer;
    /**
     * Four threads; the shown code uses it only to run checkTaskRunnable.
     */
    private ExecutorService mFixedThreadPool;
    /**
     * PriorityBlockingQueue is unbounded, so 10 is only the initial capacity and offer does not
     * reject tasks; order follows Task's natural ordering.
     */
    private PriorityBlockingQueue<Task> writeFileTasks;
    private PriorityBlockingQueue<Task> reportTasks;
    private PriorityBlockingQueue<Task> upLoadFileTasks;
    private Handler mHandler;

    /**
     * The JVM initializes this holder once, on the first getInstance call, which creates the
     * single TaskManager.
     */
    private static class SingleHolder {
        private static TaskManager Instance = new TaskManager();
    }
    private TaskManager() {
        // The threads are only created here; startConsuming starts them, replacing any that are
        // not alive.
        reportThread = new Thread(reportRunnable);
        writeFileThread = new Thread(writeFileRunnable);
        uploadFileThread = new Thread(checkUploadFileRunnable);

        mTaskHashMap = new ConcurrentHashMap<>();
        mGson = new Gson();
        mReportConsumer = new ReportConsumer();
        mWriteLogConsumer = new WriteLogConsumer();
        mUploadFileConsumer = new UploadFileConsumer();
        mFixedThreadPool = Executors.newFixedThreadPool(4);
        writeFileTasks = new PriorityBlockingQueue<>(10);
        reportTasks = new PriorityBlockingQueue<>(10);
        upLoadFileTasks = new PriorityBlockingQueue<>(10);

        mHandler = new Handler(Looper.getMainLooper());

        // Must stay last: checkTaskRunnable calls addTask on another thread, which needs the map
        // and queues above to exist.
        checkTaskInDb();
    }

    public void checkTaskInDb() {
        mFixedThreadPool.execute(checkTaskRunnable);
    }

    @Override
    public void onReceiveMsg(Message message) {
        // Every type needs a non-null msg, since each case converts or casts it.
        if (message.msg == null) {
            LogUtils.w(TAG, "message.msg is null.");
            return;
        }

        LogUtils.d(TAG, "TaskManager收到消息：" + "type: " + message.type + ", " + GsonUtils.toJson(message.msg) );

        switch (message.type) {
            // The crash text becomes a crash report, a file write call and a crash log upload
            // through addCrashTask.
            case Message.Type.CRASH:
                addCrashTask(message.msg.toString());
                break;
            case Message.Type.BLOCK:
                // A BLOCK message whose msg is not a BlockInfo is only logged.
                if (message.msg instanceof BlockInfo) {
                    addBlockTask((BlockInfo) message.msg);
                } else {
                    Log.e(TAG, "添加崩溃任务失败，message.msg -> BlockInfo 类型转换失败");
                }
                break;
            case Message.Type.TASK_CONSUMED_FAIL:
                String failedTaskId = message.msg.toString();

                // Only a task still in mTaskHashMap is saved; tasks reloaded from the database are
                // never in the map, and tasks already removed are skipped. Insert errors are
                // logged and swallowed.
                Task task = mTaskHashMap.get(failedTaskId);
                if (task != null) {
                    try {
                        TaskDBHelper.getInstance().insert(task);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.w(TAG , "失败任务插入数据库出现异常, e： " + Exceptions.cause(e));
                    }
                }
                break;
            // Deletes the task from the database and from the map, so a later TASK_CONSUMED_FAIL
            // for the same id saves nothing.
            case Message.Type.TASK_CONSUMED:
                LogUtils.i(TAG , "任务已消耗，从数据库删除 taskId： " + message.msg.toString());
                String taskId = message.msg.toString();
                TaskDBHelper.getInstance().delete(taskId);
                mTaskHashMap.remove(taskId);
                break;
            // The message text becomes an EVENT report.
            case Message.Type.REPORT:
                addReportTask(new ReportInfo(ReportInfo.Type.EVENT, message.msg.toString()));
                break;
        }
    }

    public static TaskManager getInstance() {
        return SingleHolder.Instance;
    }

    /**
     * Returns true when the task was queued. Unknown types and report tasks that cannot be rebuilt
     * return false, though a status 0 task is already in the map by then.
     */
    public boolean addTask(Task task) {
        if (task.status == 0) {
            mTaskHashMap.put(task.id, task);
        }

        boolean ret = false;
        switch (task.type) {
            case 1:
                LogUtils.d(TAG , "addTask() type = TASK_TYPE_REPORT,task.taskInfo instanceof String: " + (task.taskInfo instanceof String) +", taskId: " + task.id);
                LogUtils.d(TAG , "addTask() type = TASK_TYPE_REPORT,task.taskInfo: " + task.taskInfo +", taskId: " + task.id);
                // A String taskInfo is the JSON stored in the database, with reportType and
                // reportBody fields; optInt gives 0 when reportType is missing, which leaves the
                // task unqueued and ret false.
                if (task.taskInfo instanceof String ) {
                    try {
                        JSONObject jsonObject = new JSONObject(task.taskInfo.toString());
                        int reportType = jsonObject.optInt("reportType");

                        Log.d(TAG , "addTask() reportType: " + reportType);


                        LogUtils.i(TAG, "addTask()," + "添加上报任务(taskInfo是普通文本), ret:" + ret + ",taskInfo2: " + task.taskInfo);
                        // A positive reportType other than CRASH, BLOCK, LOG or EVENT is queued with
                        // its String taskInfo unchanged.
                        if (reportType > 0) {    //上报普通文本 也就是从数据库恢复的任务
                            String reportBody = jsonObject.optString("reportBody");
                            // CRASH, BLOCK and LOG keep reportBody as text, while EVENT rebuilds
                            // an Event object from it.
                            if (ReportInfo.Type.CRASH == reportType) {
                                task.taskInfo = new ReportInfo(ReportInfo.Type.CRASH, reportBody);
                            } else if (ReportInfo.Type.BLOCK == reportType) {
                                task.taskInfo = new ReportInfo(ReportInfo.Type.BLOCK, reportBody);
                            } else if (ReportInfo.Type.LOG == reportType) {
                                task.taskInfo = new ReportInfo(ReportInfo.Type.LOG, reportBody);
                            } else if (ReportInfo.Type.EVENT == reportType) {
                                Event event = JsonUtil.JsonToEventBean(reportBody);
                                // A reportBody that cannot be parsed into an Event drops the task
                                // without queueing it.
                                if (null == event) {
                                    LogUtils.w(TAG, "TaskManager.addTask() 添加任务解析event出错，reportBody: " + reportBody);
                                    LogUtils.w(TAG, "TaskManager.addTask() 添加任务失败，taskId: " + task.id);
                                    return false;
                                }
                                task.taskInfo = new ReportInfo(ReportInfo.Type.EVENT, event);
                                LogUtils.w(TAG, "TaskManager.addTask() 从数据库拼装出Event对象，taskId: " + task.id + ", task: " + mGson.toJson(task));
                            }
                            ret = reportTasks.offer(task);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogUtils.w(TAG, "addTask()," + "e:" + e.getMessage());
                    }

                } else if(task.taskInfo instanceof ReportInfo){
                    // A ReportInfo built by addReportTask is queued as is.
                    ret = reportTasks.offer(task);
                    LogUtils.i(TAG, "addTask()," + "添加上报任务(taskInfo是ReportInfo), ret:" + ret + ", reportType: " + ((ReportInfo)task.taskInfo).reportTypeStr());
                }


                break;
            case 2:
                // Type 2 goes to the file write queue and type 3 to the upload queue.
                ret = writeFileTasks.offer(task);
                break;
            case 3:
                LogUtils.i(TAG, "addTask()," + "添加上传文件任务 taskId:" + ret + ", reportType: " + task.id);
                ret = upLoadFileTasks.offer(task);

                break;
        }

        return ret;
    }

    /**
     * 添加Crash任务
     */
    public void addCrashTask(String crashInfo) {
        // An empty crashInfo is only logged; the crash report, write and upload are still added.
        if (TextUtils.isEmpty(crashInfo)) {
            LogUtils.w(TAG, "addCrashTask fail, crashInfo is null.");
        }

        // A crash adds a CRASH report, a file write that does nothing, and an upload of the crash
        // log.
        addReportTask(new ReportInfo(ReportInfo.Type.CRASH, crashInfo));
        addWrite2FileTask(crashInfo);

        addUploadFileTask(UploadFileTaskExtraInfo.UPLOAD_TYPE_CRASH_LOG);

    }

    /**
     * 添加上传文件任务
     */
    private void addUploadFileTask(int fileType) {
        // The upload task's type and status come from TaskFactory, and addTask routes it by that
        // type.
        Task uploadFileTask = TaskFactory.createUploadFileTask(fileType);
        addTask(uploadFileTask);
    }



    /**
     * 添加Anr任务
     */
    public boolean addBlockTask(BlockInfo blockInfo) {
        if (blockInfo == null) {
            LogUtils.w(TAG, "addBlockTask fail, BlockInfo is null.");
            return false;
        }

        // The BlockInfo is serialised once, and the same JSON goes to the report and to the file
        // write.
        String content = mGson.toJson(blockInfo);

        addReportTask(new ReportInfo(ReportInfo.Type.BLOCK, content));
        addWrite2FileTask(content);

        // A block adds a BLOCK report and an upload of the block log.
        addUploadFileTask(UploadFileTaskExtraInfo.UPLOAD_TYPE_BLOCK_LOG);

        return true;
    }

    /**
     * 上报任务，崩溃上报任务先写入数据库
     */
    public void addReportTask(ReportInfo reportInfo) {


        Task reportTask = TaskFactory.createReportTask();
        reportTask.taskInfo = reportInfo;
        // Only crash reports are written to the database before queueing. Other reports reach it
        // only through a TASK_CONSUMED_FAIL message.
        if (reportInfo.reportType == ReportInfo.Type.CRASH) {
            // A crash task is stored before queueing, so checkTaskRunnable can reload it from the
            // database until TASK_CONSUMED deletes it.
            TaskDBHelper.getInstance().insert(reportTask);
        }
        addTask(reportTask);
    }

    public void startConsuming() {
        // The flag is set first so each new loop enters its while body.
        loopTaskStarted = true;
        try {
            // A thread cannot be started twice. isAlive() skips running threads; one that is not
            // alive, never started or finished after release(), is replaced by a new thread.
            if (!reportThread.isAlive()) {
                reportThread = new Thread(reportRunnable);
                reportThread.start();
            }
            if (!writeFileThread.isAlive()) {
                writeFileThread = new Thread(writeFileRunnable);
                writeFileThread.start();
            }


            if (!uploadFileThread.isAlive()) {
                uploadFileThread = new Thread(checkUploadFileRunnable);
                uploadFileThread.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void release() {
        // Only clears the flag; the threads stop on their own after their current round, and
        // queued tasks stay in memory.
        loopTaskStarted = false;
    }


    /**
     * Hands a file upload to WorkManager as a one-time UploadFileWorker job, passing taskInfo's
     * text as FILE_PATH and the task id as TASK_ID.
     */
    private void startUploadJobWork(final Task task) {
        Data filePathData = new Data.Builder()
                .putString("FILE_PATH", task.taskInfo.toString())
                .putString("TASK_ID", task.id)
                .build();

        // On API 23 and later the job waits for the device to be idle; on older versions
        // constraints stays null and the job has none.
        Constraints constraints = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            constraints = new Constraints.Builder()
                    .setRequiresDeviceIdle(true)
                    .build();
        }

        OneTimeWorkRequest.Builder workRequestBuilder = new OneTimeWorkRequest.Builder(UploadFileWorker.class);
        if (constraints != null) {
            workRequestBuilder.setConstraints(constraints);
        }
        workRequestBuilder.setInputData(filePathData);
        OneTimeWorkRequest uploadWork = workRequestBuilder.build();
        WorkManager.getInstance(Q1InitProvider.context).enqueue(uploadWork);
    }

    public boolean addWrite2FileTask(String content) {
        // 写文件任务未启用
        return true;
    }


}
