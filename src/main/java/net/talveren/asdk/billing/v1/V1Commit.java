/*
 * request() parses the signed data before doing anything else, so malformed data fails before any
 * network call. It then posts a JSON body of signed_data and signature with OAuth. From the reply
 * it reads entry.status, and every status except -3 marks the matching receipts completed. Network
 * failures and unreadable replies go to onFailure and leave the receipt uncompleted, so
 * getUncompletedReceipt still returns it for another attempt.
 */
package net.talveren.asdk.billing.v1;

import android.content.Context;

import net.talveren.asdk.billing.PurchaseDatabase;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;
import net.talveren.asdk.core.util.Url;

import org.apache.http.HeaderIterator;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Commits a v1 order to the server: sends the market's signed data and signature for the signed-in
 * user. The server answers a status; -3 is a refusal. An order the server took is marked
 * completed in the PurchaseDatabase, so it is not resent.
 */
public class V1Commit {
    private static final String TAG = V1Commit.class.getSimpleName();

    private static final int STATUS_REFUSED = -3;

    private final Context mContext;

    public interface V1CommitListener {
        void onSuccess(PurchaseStateChanged purchaseState, int serverStatus, String response);

        void onFailure(int code, HeaderIterator headers, String response);
    }

    public V1Commit(Context context) {
        mContext = context;
    }

    public void request(final String signedData, String signature, final V1CommitListener listener) {
        final PurchaseStateChanged purchaseState;
        String body;
        try {
            purchaseState = PurchaseStateChanged.fromJson(signedData);
            body = new JSONObject().put("signed_data", signedData).put("signature", signature).toString();
        } catch (JSONException e) {
            GLog.printStackTrace(TAG, e);
            // Code 0 and null headers mark a local failure, one that happened before any request
            // was sent.
            listener.onFailure(0, null, e.getMessage());
            return;
        }
        new JsonClient().oauth(Url.getSecureApiEndpointWithAction("/billing/v1/commit/@me"), "POST", null, body,
                false, new OnResponseCallbackInternal<String>() {
                    @Override
                    public void onSuccess(int code, HeaderIterator headers, String response) {
                        int status;
                        try {
                            status = new JSONObject(response).getJSONObject("entry").getInt("status");
                        } catch (JSONException e) {
                            GLog.printStackTrace(TAG, e);
                            listener.onFailure(code, headers, response);
                            return;
                        }
                        // Even a refusal reaches onSuccess with its status. Status 0 marks the
                        // receipt completed, while -3 leaves it stored as uncompleted.
                        if (status != STATUS_REFUSED) {
                            // Synchronized on the class, as PurchaseDatabase requires of its
                            // callers; the database is opened and closed for this one update.
                            synchronized (PurchaseDatabase.class) {
                                PurchaseDatabase db = new PurchaseDatabase(mContext);
                                db.completeReceipt(signedData);
                                db.close();
                            }
                        }
                        listener.onSuccess(purchaseState, status, response);
                    }

                    @Override
                    public void onFailure(int code, HeaderIterator headers, String response) {
                        listener.onFailure(code, headers, response);
                    }
                });
    }
}
