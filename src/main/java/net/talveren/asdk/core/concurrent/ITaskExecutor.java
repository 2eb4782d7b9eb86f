package net.talveren.asdk.core.concurrent;

/**
 * Runs tasks off the calling thread.
 */
public interface ITaskExecutor {
    void execute(Runnable task);
}
