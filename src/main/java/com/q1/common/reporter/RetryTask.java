/*
 * Runs a Runnable repeatedly, every interval seconds, on an Android Handler until stop is called.
 * new Handler() binds to the Looper of the thread that constructs the task, and each run happens
 * on that thread.
 */
package com.q1.common.reporter;

import android.os.Handler;

import com.q1.common.util.CommLogUtils;

public class RetryTask {

    private int interval;
    private Runnable runnable;
    private Handler handler;

    public RetryTask(int interval, Runnable runnable){
        this.interval = interval;
        this.runnable = runnable;
        handler = new Handler();
    }

    public void start(){
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Exceptions are caught and logged so that one failed run does not end the
                    // repetition.
                    runnable.run();
                } catch (Exception e){
                    CommLogUtils.e("重试任务执行异常, " + e.getMessage());
                }
                // The task re-posts itself after each run. An interval of 5 gives a 5000 ms delay
                // between the end of one run and the start of the next.
                handler.postDelayed(this, interval * 1000);
            }
        }, interval * 1000);
    }

    public void stop(){
        // The null token removes every pending callback and message on this handler, which cancels
        // the next scheduled run.
        handler.removeCallbacksAndMessages(null);
    }

}
