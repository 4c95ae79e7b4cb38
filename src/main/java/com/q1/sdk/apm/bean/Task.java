package com.q1.sdk.apm.bean;

import com.google.gson.Gson;

/**
 * A unit of work for TaskManager. type: 1 report, 2 write file, 3 upload; status: 0 new, 2
 * restored from the database. Older tasks come out of the queues first.
 */
public class Task implements Comparable<Task> {
    public String id;
    public int status = 0;
    public int type;
    public Object taskInfo;
    public long createTime;

    @Override
    public int compareTo(Task other) {
        return Long.compare(createTime, other.createTime);
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
