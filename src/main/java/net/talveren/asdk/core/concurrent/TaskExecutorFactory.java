package net.talveren.asdk.core.concurrent;

import android.util.SparseArray;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Hands out one shared executor for each kind of work. Each kind has its own pool, whose threads
 * are made as tasks arrive and end after a minute idle.
 */
public class TaskExecutorFactory {
    private static final SparseArray<ITaskExecutor> sExecutors = new SparseArray<ITaskExecutor>();

    public static synchronized ITaskExecutor getTaskExecutor(int type) {
        ITaskExecutor executor = sExecutors.get(type);
        if (executor == null) {
            final ExecutorService pool = Executors.newCachedThreadPool();
            executor = new ITaskExecutor() {
                public void execute(Runnable task) {
                    pool.execute(task);
                }
            };
            sExecutors.put(type, executor);
        }
        return executor;
    }
}
