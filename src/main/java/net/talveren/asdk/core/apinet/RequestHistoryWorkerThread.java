/*
 * Worker that takes one queued request from the history channel, waits for the shared semaphore
 * permit, then asks the request to show its permission confirmation. The permit is released at
 * once when nothing is shown, or later from the listener when the user updates or cancels. On
 * update the request's own callback is told first, then the request is resubmitted through
 * RequestExecuter.redo; on cancel it is only reported, not resent.
 */
package net.talveren.asdk.core.apinet;

import java.util.concurrent.Semaphore;

import net.talveren.asdk.core.GLog;

public class RequestHistoryWorkerThread extends Thread {
    private static final String TAG = RequestHistoryWorkerThread.class.getSimpleName();
    RequestHistoryChannel mChannel;
    private Semaphore mSemaphore;

    RequestHistoryWorkerThread(RequestHistoryChannel channel, Semaphore semaphore) {
        mChannel = channel;
        mSemaphore = semaphore;
    }

    @Override
    public synchronized void run() {
        GLog.d(TAG, "getRequest");
        final InternalRequestMessage request = mChannel.getRequest();
        try {
            GLog.d(TAG, "acquire");
            // Blocks here until the previous confirmation flow releases the permit, keeping
            // confirmations one at a time.
            mSemaphore.acquire();
        } catch (InterruptedException e) {
            GLog.printStackTrace(TAG, e);
        }
        GLog.d(TAG, "show permission confirmation");
        boolean isShow = request.showPermissionConfirmation(
            new InternalRequestMessage.OnPermissionConfirmInternalListener() {
                @Override
                public void onUpdatedPermission(InternalRequestMessage request) {
                    GLog.d(TAG, "onUpdatedPermission action : " + request.mAction);
                    if (request.mCallback != null) {
                        request.mCallback.onUpdatedPermission();
                    }
                    GLog.d(TAG, "release");
                    // Released before resubmitting, so the next queued confirmation can go ahead
                    // while this request is redone.
                    mSemaphore.release();
                    GLog.d(TAG, "redo");
                    RequestExecuter.redo(request);
                }

                @Override
                public void onCanceledUpdatePermission(InternalRequestMessage request) {
                    GLog.d(TAG, "onCanceledUpdatePermission action : " + request.mAction);
                    if (request.mCallback != null) {
                        request.mCallback.onCanceledUpdatePermission();
                    }
                    GLog.d(TAG, "release");
                    mSemaphore.release();
                }
            });
        // A false result means nothing was shown and the listener is not used, so the permit is
        // released here.
        if (!isShow) {
            GLog.d(TAG, "release");
            mSemaphore.release();
        }
    };
}
