/*
 * Static hub for version 1 billing requests. Requests that cannot run yet wait in a FIFO queue.
 * Requests already sent are kept by their request id, so V1BillingService can route later response
 * codes back to them. The factory methods build each request type and return the result of its
 * runRequest.
 */
package net.talveren.asdk.billing.v1;

import java.util.HashMap;
import java.util.LinkedList;

import net.talveren.asdk.core.GLog;

public class V1BillingServiceInvoker {

    private final static String TAG = V1BillingServiceInvoker.class.getSimpleName();

    /**
     * FIFO queue; runPendingRequests removes the head only after it has run.
     */
    static LinkedList<V1BillingRequest> sPendingRequests =
            new LinkedList<V1BillingRequest>();

    /**
     * Keyed by the market's request id; entries are removed when checkResponseCode handles the
     * matching response code.
     */
    static HashMap<Long, V1BillingRequest> sSentRequests =
            new HashMap<Long, V1BillingRequest>();

    public static void addPendingRequest(V1BillingRequest request) {
        sPendingRequests.add(request);
    }

    public static V1BillingRequest peekOfPendingRequests() {
        return sPendingRequests.peek();
    }

    public static void removePendingRequest() {
        sPendingRequests.remove();
    }

    public static void putSentRequest(long requestId, V1BillingRequest request) {
        sSentRequests.put(requestId, request);
    }

    public static V1BillingRequest getSentRequest(long requestId) {
        return sSentRequests.get(requestId);
    }

    public static void removeSentRequest(long requestId) {
        sSentRequests.remove(Long.valueOf(requestId));
    }

    /**
     * Runs queued requests; stops the service once the queue is drained,
     * or binds to the market service if a request could not run.
     */
    public static void runPendingRequests(V1BillingService service) {
        // Tracks the largest start id among requests run in this pass, so stopSelf(maxStartId)
        // stops the service only if no later start has arrived. For example, requests with start
        // ids 3, 7 and 5 end with stopSelf(7). If nothing ran, it stays -1 and the service is not
        // stopped.
        int maxStartId = -1;
        for (;;) {
            V1BillingRequest request = peekOfPendingRequests();
            if (request == null) {
                if (maxStartId >= 0) {
                    GLog.d(TAG, "stopping service, startId: " + maxStartId);
                    service.stopSelf(maxStartId);
                }
                return;
            }
            if (request.runIfConnected()) {
                removePendingRequest();
                if (maxStartId < request.getStartId()) {
                    maxStartId = request.getStartId();
                }
            } else {
                // The request that could not run stays at the head; once the bind connects,
                // onServiceConnected calls this method again to retry it.
                service.bindToMarketBillingService();
                return;
            }
        }
    }

    public static boolean checkBillingSupported(V1BillingService service) {
        return new CheckBillingSupported(service).runRequest();
    }

    public static boolean restoreTransactions(V1BillingService service) {
        return new RestoreTransactions(service).runRequest();
    }

    public static boolean confirmNotifications(V1BillingService service, int startId,
            PurchaseStateChanged purchaseState, String response) {
        return new ConfirmNotifications(
                service, startId, purchaseState, response).runRequest();
    }

    public static boolean getPurchaseInformation(V1BillingService service, int startId,
            String[] notifyIds) {
        return new GetPurchaseInformation(service, startId, notifyIds).runRequest();
    }
}
