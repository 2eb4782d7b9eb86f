/*
 * Queues requests that need a permission confirmation and starts one worker thread per request
 * added. Queue access goes through this object's monitor: putRequest adds and wakes waiters,
 * getRequest blocks until an entry exists.
 */
package net.talveren.asdk.core.apinet;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

import net.talveren.asdk.core.GLog;

/**
 * Executer of requests via ApiNet
 */
@SuppressWarnings("PMD.SystemPrintln") public class RequestHistoryChannel {
    private static final String TAG = RequestHistoryChannel.class.getSimpleName();
    private ConcurrentLinkedQueue<InternalRequestMessage> mQueue = new ConcurrentLinkedQueue<InternalRequestMessage>();
    /**
     * Single permit shared by every worker this channel starts, so only one confirmation flow
     * holds it at a time.
     */
    private final Semaphore mSemaphore = new Semaphore(1);

    RequestHistoryChannel() {
    }

    synchronized InternalRequestMessage getRequest() {
        // Loop instead of a single wait, because notifyAll wakes every waiting worker and another
        // may remove the entry first.
        while (mQueue.peek() == null) {
            try {
                this.wait();
            } catch (InterruptedException e) {
                GLog.printStackTrace(TAG, e);
            }
        }

        return mQueue.remove();
    }

    synchronized void putRequest(InternalRequestMessage request) {
        GLog.d(TAG, "putRequest action : " + request.mAction);
        mQueue.add(request);
        this.notifyAll();
        RequestHistoryWorkerThread thread = new RequestHistoryWorkerThread(this, mSemaphore);
        thread.start();
    }
}
