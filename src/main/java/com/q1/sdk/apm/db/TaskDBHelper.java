/*
 * Persists tasks in one SQLite table keyed by task id, through a singleton opened on
 * Q1InitProvider.context. insert turns taskInfo into text and writes the row, queryAllTask reads
 * every row back with taskInfo left as that text, and delete removes one row by id. Because the
 * helper is built on the first getInstance call, Q1InitProvider.context must already be set by
 * then.
 */
package com.q1.sdk.apm.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.q1.common.util.GsonUtils;
import com.q1.sdk.apm.base.Q1InitProvider;
import com.q1.sdk.apm.bean.ReportInfo;
import com.q1.sdk.apm.bean.Task;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores tasks that still have to be sent, so TaskManager can queue them again after a restart.
 * A ReportInfo is stored as {"reportType":N,"reportBody":"..."}, an Event body as its JSON.
 */
public class TaskDBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "q1_apm_task.db";
    private static final String TABLE = "task";

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialization guarantees it is created only once.
     */
    private static class SingleHolder {
        private static final TaskDBHelper Instance = new TaskDBHelper();
    }

    public static TaskDBHelper getInstance() {
        return SingleHolder.Instance;
    }

    private TaskDBHelper() {
        // Schema version 1; the table is created by onCreate when the database file is first
        // opened.
        super(Q1InitProvider.context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id TEXT PRIMARY KEY, type INTEGER, createTime INTEGER, taskInfo TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Tasks in creation order; taskInfo is the stored String.
     */
    public List<Task> queryAllTask() {
        List<Task> tasks = new ArrayList<>();
        // The orderBy argument sorts rows by createTime ascending, so restored tasks come back
        // oldest first.
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"id", "type", "createTime", "taskInfo"},
                null, null, null, null, "createTime");
        try {
            while (cursor.moveToNext()) {
                // status is not stored, so each task built here keeps the Task default of 0.
                Task task = new Task();
                task.id = cursor.getString(0);
                task.type = cursor.getInt(1);
                task.createTime = cursor.getLong(2);
                task.taskInfo = cursor.getString(3);
                tasks.add(task);
            }
        } finally {
            // Closing in finally releases the cursor even when reading a row throws.
            cursor.close();
        }
        return tasks;
    }

    /**
     * Inserts the task, or replaces the row with the same id.
     */
    public void insert(Task task) {
        ContentValues values = new ContentValues();
        values.put("id", task.id);
        values.put("type", task.type);
        values.put("createTime", task.createTime);
        values.put("taskInfo", taskInfoText(task.taskInfo));
        // CONFLICT_REPLACE removes the row with the same id and inserts the new one, so inserting
        // a task twice leaves one row with the latest values.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void delete(String id) {
        getWritableDatabase().delete(TABLE, "id = ?", new String[]{id});
    }

    /**
     * A ReportInfo body that is already a String is kept as is, so the text {"a":1} is stored
     * escaped inside the outer object as "reportBody":"{\"a\":1}". Other bodies are first turned
     * into JSON text by GsonUtils.
     */
    private static String taskInfoText(Object taskInfo) {
        if (taskInfo instanceof ReportInfo) {
            ReportInfo info = (ReportInfo) taskInfo;
            Object body = info.reportBody;
            String bodyText = body instanceof String ? (String) body : GsonUtils.toJson(body);
            try {
                return new JSONObject().put("reportType", info.reportType).put("reportBody", bodyText).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        // A String taskInfo, such as a restored row or a log date, is stored unchanged; any other
        // object is stored as its Gson JSON.
        if (taskInfo instanceof String) {
            return (String) taskInfo;
        }
        return GsonUtils.toJson(taskInfo);
    }
}
