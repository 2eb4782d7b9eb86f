/*
 * Static entry point sharing one request channel and one history channel: execute and redo both
 * hand a request to the thread pool, while putHistory queues it for permission confirmation.
 */
package net.talveren.asdk.core.apinet;

public class RequestExecuter {
    private static RequestChannel mRequestChannel = new RequestChannel();
    private static RequestHistoryChannel mRequestHistoryChannel = new RequestHistoryChannel();

    public static void execute(InternalRequestMessage request) {
        mRequestChannel.put(request);
    }

    static void redo(InternalRequestMessage request) {
        mRequestChannel.put(request);
    }

    static void putHistory(InternalRequestMessage request) {
        mRequestHistoryChannel.putRequest(request);
    }
}
