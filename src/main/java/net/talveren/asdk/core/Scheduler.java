package net.talveren.asdk.core;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks on one background thread of its own, after a delay, again until they succeed.
 */
public class Scheduler {
    private static final String TAG = Scheduler.class.getSimpleName();
    private static final ScheduledExecutorService sExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, TAG);
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Runs task after delay milliseconds; while it returns false or throws, runs it again every
     * interval milliseconds, maxCount runs in all.
     */
    public static void repeat(final Callable<Boolean> task, long delay, final long interval, final int maxCount) {
        sExecutor.schedule(new Runnable() {
            private int mCount = 0;

            @Override
            public void run() {
                boolean done = false;
                mCount++;
                try {
                    done = Boolean.TRUE.equals(task.call());
                } catch (Exception e) {
                    GLog.printStackTrace(TAG, e);
                }
                if (!done && mCount < maxCount) {
                    sExecutor.schedule(this, interval, TimeUnit.MILLISECONDS);
                }
            }
        }, delay, TimeUnit.MILLISECONDS);
    }
}
