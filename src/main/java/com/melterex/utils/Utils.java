package com.melterex.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

public class Utils {

    /**
     * Posts the runnable to the main thread and returns at once.
     */
    public static void RunInMainThread(Runnable runnable) {
        RunInMainThread(runnable, false);
    }

    /**
     * With wait set, returns only after the runnable has finished; on the main thread itself it
     * then runs the runnable directly.
     */
    public static void RunInMainThread(final Runnable runnable, boolean wait) {
        Handler handler = new Handler(Looper.getMainLooper());
        if (!wait) {
            handler.post(runnable);
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
