/*
 * Submits request messages to a cached thread pool, which reuses idle threads or creates new ones
 * on demand, so each request runs on its own pooled thread instead of the caller's thread.
 */
package net.talveren.asdk.core.apinet;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.talveren.asdk.core.GLog;

/**
 * Executer of requests via ApiNet
 */
@SuppressWarnings("PMD.SystemPrintln") public class RequestChannel {
    private static final String TAG = RequestChannel.class.getSimpleName();
	private ExecutorService mThreadPool;

    RequestChannel() {
        mThreadPool = Executors.newCachedThreadPool();
    }

    synchronized void put(InternalRequestMessage request) {
        GLog.d(TAG, "put action : " + request.mAction);

        mThreadPool.execute(request);
        this.notifyAll();
    }
}
