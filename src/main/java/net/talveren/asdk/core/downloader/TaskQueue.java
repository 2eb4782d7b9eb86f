package net.talveren.asdk.core.downloader;

import java.util.LinkedList;

/**
 * Tasks waiting to run, handed out so that at most the given number run at once. A task taken by
 * getTask runs until notifyComplete, or until removeTask is called for it once it is no longer
 * waiting.
 */
public class TaskQueue<T> {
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
        return mWaiting.removeFirst();
    }

    /**
     * A waiting task is dropped; a task already handed out gives its place back.
     */
    public synchronized void removeTask(T task) {
        if (!mWaiting.remove(task)) {
            mRunning--;
        }
        notifyAll();
    }

    public synchronized void removeAll() {
        mWaiting.clear();
    }

    public synchronized void notifyComplete() {
        mRunning--;
        notifyAll();
    }
}
