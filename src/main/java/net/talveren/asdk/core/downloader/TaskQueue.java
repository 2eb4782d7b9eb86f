package net.talveren.asdk.core.downloader;

import java.util.LinkedList;

/**
 * Tasks waiting to run, handed out so that at most the given number run at once. A task taken by
 * getTask holds its place until its run ends, however it ends (completed, failed or cancelled).
 */
public class TaskQueue<T extends DownloadTask> {
    private final LinkedList<T> mWaiting = new LinkedList<T>();
    private final int mMaxRunning;
    private int mRunning = 0;

    public TaskQueue(int maxRunning) {
        mMaxRunning = maxRunning;
    }

    public synchronized void putTask(T task) {
        mWaiting.addLast(task);
        notifyAll();
    }

    /**
     * Blocks until a task waits and fewer than the limit run; an interrupt ends the wait.
     */
    public synchronized T getTask() throws InterruptedException {
        while (mWaiting.isEmpty() || mRunning >= mMaxRunning) {
            wait();
        }
        mRunning++;
        T task = mWaiting.removeFirst();
        task.setQueue(this);
        return task;
    }

    /**
     * A waiting task is dropped; a task already handed out gives its place back when its run ends.
     */
    public synchronized void removeTask(T task) {
        mWaiting.remove(task);
    }

    public synchronized void removeAll() {
        mWaiting.clear();
    }

    /** The completed task gives its place back when its run ends. */
    public void notifyComplete() {
    }

    /** Called by a task handed out by getTask when its run ends. */
    synchronized void runEnded() {
        mRunning--;
        notifyAll();
    }
}
