package net.talveren.asdk.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.CountDownLatch;

/**
 * A thread with its own Looper. Messages sent to the handler returned by startAndGetHandler are
 * handled one by one on this thread by handleGreeMessage.
 */
public abstract class GreeLooperThread extends Thread {
    private final CountDownLatch mReady = new CountDownLatch(1);
    private Handler mHandler;

    public GreeLooperThread(String name) {
        super(name);
    }

    /**
     * Starts the thread and returns its handler once the Looper is running.
     */
    public Handler startAndGetHandler() {
        start();
        try {
            mReady.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return mHandler;
    }

    @Override
    public void run() {
        Looper.prepare();
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                handleGreeMessage(msg);
            }
        };
        mReady.countDown();
        Looper.loop();
    }

    protected abstract void handleGreeMessage(Message msg);
}
