/*
 * Runs a coin purchase as a two-step server exchange: a create call registers the items and
 * returns a consume id, the payment items and the user's balance, and a commit call settles that
 * consume id using the callback URL. request drives the flow: it may show a progress dialog, calls
 * create, and then either shows a confirmation dialog whose purchase button commits, or commits
 * directly. Between create and commit, the instance keeps the parsed create response in
 * mResponseData, so commit depends on an earlier successful create. An under-age or no-birthday
 * user status puts an alert dialog before the commit, and dialog shown, hidden and cancelled
 * events go to the task event dispatcher.
 */
package net.talveren.asdk.api.wallet;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.talveren.asdk.api.request.ApiPostData;
import net.talveren.asdk.api.request.ApiRequest;
import net.talveren.asdk.api.request.ApiResponse;
import net.talveren.asdk.api.request.OnApiResponseCallback;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.TaskEventDispatcher;
import net.talveren.asdk.core.ui.ProgressDialog;
import net.talveren.asdk.core.util.Url;
import net.talveren.asdk.core.wallet.Deposit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Provides methods related to consume, such as request and getStatus.
 *
 */
public final class Purchase {
    /**
     * Error codes passed to listener onFailure: general for network, parse or missing-data
     * failures, insufficient coin when the balance does not cover the total, and invalid status
     * when commit returns a status other than succeeded or cancelled.
     */
    public static final int ERROR_CODE_GENERAL = 0;
    public static final int ERROR_CODE_INSUFFICIENT_COIN = 1;
    public static final int ERROR_CODE_INVALID_STATUS = 2;

    /**
     * Values of the server's status field; commit maps 2 to onSuccess, 3 to onCancel and any other
     * value to ERROR_CODE_INVALID_STATUS.
     */
    public static final int STATUS_UNCOMMITED = 1;
    public static final int STATUS_SUCCEEDED = 2;
    public static final int STATUS_CANCELLED = 3;
    public static final int STATUS_EXPIRED = 4;

    private static final String TAG = Purchase.class.getSimpleName();

    /**
     * Shared by all instances; when true, debug() writes raw responses and failure details through
     * GLog.d.
     */
    private static boolean debug = false;

    /**
     * Request body for the create call, built once in a constructor.
     */
    private ApiPostData mPostData;
    /**
     * Parsed create response; it is null until create parses a response, and commit fails with
     * ERROR_CODE_GENERAL while it is null.
     */
    private ResponseEntry mResponseData;
    private String mCallbackUrl;
    /**
     * The age alert currently open, or null; notifyDialogEvent prefers it over the purchase dialog
     * when both are set.
     */
    private AlertDialog mAlertDialog;
    /**
     * Set by each request call and read later by the create callback and by commit, which uses it
     * to avoid reporting a second shown event.
     */
    private boolean mNeedConfirmation;

    private PurchaseDialog mPurchaseDialog;
    /**
     * Sent with every dialog event; nothing in this class adds entries to it.
     */
    private Map<String, Object> mParams = new TreeMap<String, Object>();
    private TaskEventDispatcher mTaskEventDispatcher = Injector.getInstance(TaskEventDispatcher.class);

    /**
     * Static, so the flag affects every Purchase instance.
     */
    public static void setDebug(boolean flg) {
        debug = flg;
    }

    /**
     * Picks the body format from the list. When the first item has a shop item id, the items are
     * expanded into an id array; otherwise each item is serialized to JSON. Items that fail to
     * serialize are logged and left out of the array.
     */
    public Purchase(List<PaymentItem> paymentItems, String callbackUrl) {
        String[] ids = toShopItemIdArray(paymentItems);
        // Null sends the items as JSON objects instead; this happens for an empty list, when the
        // first item has no shop item id, or when every quantity is zero or less.
        if(ids == null) {
            JSONArray jsonArray = new JSONArray();
            for(PaymentItem item : paymentItems) {
                try {
                    jsonArray.put(item.toJSONObject());
                } catch (JSONException e){
                    GLog.printStackTrace(TAG, e);
                }
            }
            mPostData = ApiPostData.newConsumeCreatePostData(jsonArray);
        } else {
            // Shop items are sent as one id per purchased unit.
            mPostData = ApiPostData.newConsumeCreatePostData(ids);
        }

        mCallbackUrl = callbackUrl;
    }

    /**
     * The ids are sent as given, so a repeated id counts as one more unit.
     */
    public Purchase(String[] shopItemIds, String callbackUrl) {
        mPostData = ApiPostData.newConsumeCreatePostData(shopItemIds);
        mCallbackUrl = callbackUrl;
    }

    /**
     * Repeats each item's shop item id once per unit of quantity; for example, A with quantity 2
     * and B with quantity 1 give [A, A, B]. Returns null when the list is not treated as shop
     * items or no ids result.
     */
    private String[] toShopItemIdArray(List<PaymentItem> paymentItems) {
        if(isShopItem(paymentItems)) {
            List<String> idList = new ArrayList<String>();
            for(PaymentItem item : paymentItems) {
                int quantity = item.getQuantity();
                for(int i = 0; i < quantity; i ++) {
                    idList.add(item.getShopItemId());
                }
            }
            if (idList.size() > 0) {
                return idList.toArray(new String[0]);
            }
        }
        return null;
    }

    /**
     * Only the first item is checked; the whole list counts as shop items when that item has a
     * shop item id.
     */
    private boolean isShopItem(List<PaymentItem> paymentItems) {
        return paymentItems != null && paymentItems.size() > 0 && paymentItems.get(0).getShopItemId() != null;
    }

    /**
     * Shows a progress dialog during create, then the purchase confirmation dialog before
     * committing.
     */
    public void request(final Context context, final RequestListener listener) {
        request(context, true, listener);
    }

    /**
     * Creates and commits with no progress or confirmation dialog; an age alert can still appear
     * before the commit.
     */
    public void requestWithoutConfirmation(final Context context, final RequestListener listener) {
        request(context, false, listener);
    }

    private void request(final Context context, final boolean needConfirmation, final RequestListener listener) {
        // Kept in a field because commit, which runs later from callbacks, reads it to decide
        // whether the shown event was already reported.
        mNeedConfirmation = needConfirmation;

        ProgressDialog pd = null;
        if(mNeedConfirmation) {
            pd = new ProgressDialog(context);
            pd.init(null, null, true);
            pd.show();
        }

        // Copied to a final local so the anonymous listener can capture it; it stays null when no
        // confirmation is wanted.
        final ProgressDialog progressDialog = pd;
        create(context, new CreateListener() {
            public void onSuccess(String consumeId, PaymentItem[] items, long balance) {
                if(progressDialog != null) {
                    progressDialog.dismiss();
                }

                // Branches on the field, which holds the value from the most recent request call
                // on this instance.
                if(mNeedConfirmation) {
                    showPurchaseDialog(context, consumeId, items, balance, listener);
                } else {
                    // The commit listener only relays each outcome to the request listener.
                    commit(context, new CommitListener() {
                        public void onSuccess(String consumeId, PaymentItem[] items) {
                            if(listener != null) {
                                listener.onSuccess(consumeId, items);
                            }
                        }

                        public void onCancel(String consumeId, PaymentItem[] items) {
                            if(listener != null) {
                                listener.onCancel(consumeId, items);
                            }
                        }

                        public void onFailure(String consumeId, PaymentItem[] items, int errorCode) {
                            if(listener != null) {
                                listener.onFailure(consumeId, items, errorCode);
                            }
                        }
                    });
                }
            }

            // Covers both a failed or unparsable create and a balance shortfall; for a shortfall,
            // create has already opened the deposit popup.
            public void onFailure(String consumeId, PaymentItem[] items, int errorCode) {
                if(progressDialog != null) {
                    progressDialog.dismiss();
                }

                if(listener != null) {
                    listener.onFailure(consumeId, items, errorCode);
                }
            }
        });
    }

    /**
     * Builds the confirmation dialog with two handlers and shows it with the items and balance.
     * Purchase shows a progress dialog and commits, while Cancel reports onCancel without any
     * commit request. Each handler clears mPurchaseDialog when it finishes.
     */
    private void showPurchaseDialog(final Context context, final String consumeId, final PaymentItem[] items,
                                    final long balance, final RequestListener listener) {
        mPurchaseDialog = new PurchaseDialog(context, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final ProgressDialog pd = new ProgressDialog(context);
                pd.init(null, null, true);
                pd.show();

                // commit can open an age alert synchronously and set mAlertDialog, and the check
                // below depends on that. The progress dialog stays up until a commit outcome,
                // including a cancel from that alert, reaches this listener.
                commit(context, new CommitListener() {
                    public void onSuccess(String consumeId, PaymentItem[] items) {
                        pd.dismiss();
                        if(listener != null) {
                            listener.onSuccess(consumeId, items);
                        }
                    }

                    public void onCancel(String consumeId, PaymentItem[] items) {
                        pd.dismiss();
                        if(listener != null) {
                            listener.onCancel(consumeId, items);
                        }
                    }

                    public void onFailure(String consumeId, PaymentItem[] items, int errorCode) {
                        pd.dismiss();
                        if(listener != null) {
                            listener.onFailure(consumeId, items, errorCode);
                        }
                    }
                });

                // Report hidden only when commit did not open an alert dialog.
                if(mAlertDialog == null) {
                    // Sent while mPurchaseDialog is still set, so the event carries the purchase
                    // dialog.
                    notifyDialogEvent(2);
                }

                mPurchaseDialog = null;
            }
        }, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(listener != null) {
                    listener.onCancel(consumeId, items);
                }

                // Reported before mPurchaseDialog is cleared so the event still has a dialog to
                // attach.
                notifyDialogEvent(3);
                mPurchaseDialog = null;
            }
        });

        mPurchaseDialog.show(items, balance);
        // Reported after mPurchaseDialog is assigned, because notifyDialogEvent dispatches nothing
        // while both dialog fields are null.
        notifyDialogEvent(1);
    }

    // Dialog event codes: 1 shown, 2 hidden, 3 cancelled.
    private void notifyDialogEvent(int eventCode) {
        // The first argument is 105 for every dialog event; when neither dialog field is set,
        // nothing is dispatched.
        if(mAlertDialog != null){
            mTaskEventDispatcher.dispatchEvent(105, eventCode, mAlertDialog, mParams);
        }
        else if(mPurchaseDialog != null){
            mTaskEventDispatcher.dispatchEvent(105, eventCode, mPurchaseDialog.mDialog, mParams);
        }
    }

    /**
     * creates consume data.
     *
     * @param context [In] Context information
     * @param listener [Out] CreateListener
     */
    void create(final Context context, final CreateListener listener) {

        // On success, the response is parsed, shop items with the same id are merged, and the
        // total is compared with the balance. Any exception during that work, including one from a
        // response with no user object, ends in onFailure with a null id and null items.
        final ApiRequest apiRequest = ApiRequest.newConsumeCreate(context, mPostData, new OnApiResponseCallback() {
            public void onSuccess(int statusCode, JSONObject response, ApiResponse.Paging paging, String rawResponse) {
                debug("Received : " + rawResponse);
                try {
                    mResponseData = ResponseEntry.fromJson(response.toString());
                    //bundles same items
                    mResponseData.mPaymentItems = bundle(mResponseData.mPaymentItems);
                    if(!mResponseData.isEnoughCoins()) {
                        // The deposit popup receives the full order total, not the shortfall; for
                        // example, a total of 300 with a balance of 120 passes 300.
                        Deposit.launchDepositPopup(context, mResponseData.mUser.mIabAppId, (long)getTotalAmmount(mResponseData.mPaymentItems));
                        if(listener != null) {
                            listener.onFailure(mResponseData.mConsumeId, mResponseData.mPaymentItems, ERROR_CODE_INSUFFICIENT_COIN);
                        }
                    } else {
                        if(listener != null) {
                            listener.onSuccess(mResponseData.mConsumeId, mResponseData.mPaymentItems, mResponseData.mUser.mBalance);
                        }
                    }
                } catch (Exception e) {
                    if(listener != null) {
                        listener.onFailure(null, null, ERROR_CODE_GENERAL);
                    }
                }
            }

            public void onFailure(int errorCode, int statusCode, Map<String, String> headers, String rawResponse) {
                debug("ResponseCode:" + statusCode + " Response:" + rawResponse);
                if(listener != null) {
                    listener.onFailure(null, null, ERROR_CODE_GENERAL);
                }
            }

            public void onPermissionScopedOut(String message) { }
            public void onUpdatedPermission() { }
            public void onCanceledUpdatePermission() { }
        });
        // Nothing is returned here; the listener is the only way the outcome is reported.
        apiRequest.execute();
    }

    /**
     * Merges entries with equal shop item ids by adding their quantities into the first
     * occurrence, keeping the order in which ids first appear; for example, A×1, B×2, A×3 becomes
     * A×4, B×2. An array whose first entry has no shop item id is returned unchanged.
     */
    private static PaymentItem[] bundle(PaymentItem[] items) {
        if(items != null && items.length > 0 && items[0].getShopItemId() != null) {
            List<PaymentItem> list = new ArrayList<PaymentItem>();
            for(PaymentItem item : items) {
                boolean hasFound = false;
                for(PaymentItem bundled : list) {
                    if(bundled.getShopItemId().equals(item.getShopItemId())){
                        // Writes the field directly, so the first PaymentItem for each id in the
                        // input is modified in place.
                        bundled.mQuantity += item.getQuantity();
                        hasFound = true;
                        break;
                    }
                }
                if(!hasFound){
                    list.add(item);
                }
            }
            items = list.toArray(new PaymentItem[0]);
        }
        return items;
    }

    /**
     * returns transaction status for the specified payment id.
     *
     * @param context [In] Context information
     * @param paymentId [In] Payment id
     * @param listener [Out] StatusListener
     */
    public static void getStatus(Context context, final String paymentId, final StatusListener listener) {
        // Items are parsed from the whole response and bundled as in create, and the status comes
        // from the top-level status field. A parse error reports onFailure with whatever items
        // were parsed before it, possibly null.
        ApiRequest apiRequest = ApiRequest.newConsumeGet(context, paymentId, new OnApiResponseCallback() {
            public void onSuccess(int statusCode, JSONObject response, ApiResponse.Paging paging, String rawResponse) {
                debug("Received : " + rawResponse);
                if(listener != null) {
                    PaymentItem[] items = null;
                    try {
                        items = PaymentItem.fromJsonArrayString(response.toString());
                        items = bundle(items);
                        listener.onSuccess(paymentId, items, response.getInt("status"));
                    } catch (Exception e) {
                        listener.onFailure(paymentId, items, ERROR_CODE_GENERAL);
                    }
                }
            }

            public void onFailure(int errorCode, int statusCode, Map<String, String> headers, String rawResponse) {
                debug("ResponseCode:" + statusCode + " Response:" + rawResponse);
                if(listener != null) {
                    listener.onFailure(paymentId, null, ERROR_CODE_GENERAL);
                }
            }

            public void onPermissionScopedOut(String message) { }
            public void onUpdatedPermission() { }
            public void onCanceledUpdatePermission() { }
        });
        apiRequest.execute();
    }

    /**
     * pay it in accordance with the response data created by purchase.
     *
     * @param context [In] Context information
     * @param listener [Out] CommitListener
     */
    void commit(Context context, final CommitListener listener) {
        // Without a successful create there is no consume id to send, so the call fails at once.
        if(mResponseData == null) {
            if(listener != null) {
                listener.onFailure(null, null, ERROR_CODE_GENERAL);
            }
            return;
        }

        // createAlertDialog returns null for a valid user or an unknown status, and in that case
        // the commit request goes out immediately.
        mAlertDialog = createAlertDialog(context, mResponseData.mUser.mUserStatus, listener);
        if(mAlertDialog != null) {
            mAlertDialog.show();

            // With confirmation, the shown event was already reported for the purchase dialog.
            if(!mNeedConfirmation) {
                notifyDialogEvent(1);
            }
        }
        else {
            commit(context, mResponseData.mConsumeId, mResponseData.mPaymentItems, listener);
        }
    }

    /**
     * Only the under-age and no-birthday statuses produce an alert, which cannot be cancelled by
     * going back. Its purchase button runs the server commit and its cancel button reports
     * onCancel. Both buttons then report an event and clear mAlertDialog, and the title and
     * message depend on which status it is.
     */
    private AlertDialog createAlertDialog(final Context context, final int status, final CommitListener listener) {
        AlertDialog dialog = null;

        switch(status) {
            case User.STATUS_VALID:
                break;

            case User.STATUS_UNDER_AGE:
            case User.STATUS_NO_BIRTHDAY:
                String title = null;

                if(status == User.STATUS_UNDER_AGE) {
                    title = context.getString(RR.string("gree_payment_alert_title_under_age"));
                } else {
                    title = context.getString(RR.string("gree_payment_alert_title_no_birthday"));
                }

                dialog = new AlertDialog.Builder(context)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(title)
                    .setView(createTextView(context, status))
                    .setPositiveButton(RR.string("gree_button_purchase"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            commit(context, mResponseData.mConsumeId, mResponseData.mPaymentItems, listener);
                            // Reported while mAlertDialog is still set so the hidden event carries
                            // the alert; the field is cleared only afterwards.
                            notifyDialogEvent(2);
                            mAlertDialog = null;
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if(listener != null) {
                                listener.onCancel(mResponseData.mConsumeId, mResponseData.mPaymentItems);
                            }
                            notifyDialogEvent(3);
                            mAlertDialog = null;
                        }
                    })
                    .setCancelable(false)
                    .create();
                break;
            default:
                break;
        }

        return dialog;
    }

    /**
     * LinkMovementMethod makes links in the message respond to taps, such as the minors
     * information URL.
     */
    private TextView createTextView(Context context, int status) {
        TextView view = new TextView(context);
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setText(createHtml(context, status));
        return view;
    }

    private Spanned createHtml(Context context, int status) {
        StringBuilder builder = new StringBuilder();
        builder.append("<html><body>");
        if(status == User.STATUS_UNDER_AGE) {
            // The under-age message string is a format whose placeholder is filled with the minors
            // information URL; the no-birthday message takes no argument.
            builder.append(String.format(context.getString(RR.string("gree_payment_alert_message_under_age")),
                    Url.getInformationForMinorsUrl()));

        } else if(status == User.STATUS_NO_BIRTHDAY) {
            builder.append(context.getString(RR.string("gree_payment_alert_message_no_birthday")));
        }
        builder.append("</body></html>");

        // Any other status yields only the empty body wrapper.
        return Html.fromHtml(builder.toString());
    }

    /**
     * Posts the callback URL to commit the given consume id and maps the returned status to the
     * listener: succeeded to onSuccess, cancelled to onCancel, and anything else to
     * ERROR_CODE_INVALID_STATUS. A missing status field or a network failure gives
     * ERROR_CODE_GENERAL. With a null listener, the response is only logged.
     */
    private void commit(Context context, final String consumeId, final PaymentItem[] items, final CommitListener listener) {
        ApiRequest apiRequest = ApiRequest.newConsumeCommit(
                context,
                consumeId,
                ApiPostData.newConsumeCommitPostData(mCallbackUrl),
                new OnApiResponseCallback() {
            public void onSuccess(int statusCode, JSONObject response, ApiResponse.Paging paging, String rawResponse) {
                debug("Received : " + rawResponse);
                if(listener != null) {
                    try {
                        int status = response.getInt("status");
                        if(status == Purchase.STATUS_SUCCEEDED) {
                            listener.onSuccess(consumeId, items);
                        } else if(status == Purchase.STATUS_CANCELLED) {
                            listener.onCancel(consumeId, items);
                        } else {
                            listener.onFailure(consumeId, items, ERROR_CODE_INVALID_STATUS);
                        }
                    } catch (Exception e) {
                        listener.onFailure(consumeId, items, ERROR_CODE_GENERAL);
                    }
                }
            }

            public void onFailure(int errorCode, int statusCode, Map<String, String> headers, String rawResponse) {
                debug("ResponseCode:" + statusCode + " Response:" + rawResponse);
                if(listener != null) {
                    listener.onFailure(consumeId, items, ERROR_CODE_GENERAL);
                }
            }

            public void onPermissionScopedOut(String message) { }
            public void onUpdatedPermission() { }
            public void onCanceledUpdatePermission() { }
        });
        apiRequest.execute();
    }

    /**
     * hides the dialog.
     *
     * Hides dialog displayed through request.
     * This function can be called safely even if request not called or called multiple times.
     */
    void dismiss() {
        // The hidden event is sent first, while the fields still reference the dialog to report;
        // with no dialog open, nothing is dispatched.
        notifyDialogEvent(2);

        if(mPurchaseDialog != null) {
            mPurchaseDialog.dismiss();
            mPurchaseDialog = null;
        }
        if(mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
    }

    /**
     * calculates total amount.
     *
     * @param items [In] PaymentItem array
     */
    public static double getTotalAmmount(PaymentItem[] items) {
        // Sums unit price times quantity; for example, 2 × 150 plus 1 × 80 gives 380. A null array
        // gives 0.
        double total = 0;
        if(items != null) {
            for(PaymentItem item : items) {
                total += item.getUnitPrice() * item.getQuantity();
            }
        }
        return total;
    }

    /**
     * gets the URL of the commercial transaction act
     */
    public static String getSpecifiedCommercialTransactionUrl(){
        // Same address as the terms link shown in the purchase confirmation dialog.
        return Url.getTosForPaymentUrl();
    }

    /**
     * outputs debugging message.
     */
    private static void debug(String message) {
        if(debug) {
            GLog.d(TAG, message);
        }
    }

    /**
     * Holds the parsed create response; create then replaces mPaymentItems with the bundled array.
     */
    static class ResponseEntry {
        public String mConsumeId;
        public int mStatus;
        public User mUser;
        public PaymentItem[] mPaymentItems;

        /**
         * The total is truncated to a whole number before the comparison, and equal amounts count
         * as enough; for example, a total of 300.9 against a balance of 300 passes. A null mUser
         * makes this throw, and create turns that into ERROR_CODE_GENERAL.
         */
        public boolean isEnoughCoins() {
            return (long)getTotalAmmount(mPaymentItems) <= mUser.mBalance;
        }

        /**
         * Missing fields fall back to null or 0 instead of failing: mUser stays null without a
         * user object, and mPaymentItems stays null without a payment_items array. A null string
         * or malformed JSON throws JSONException.
         */
        public static ResponseEntry fromJson(String json) throws JSONException {
            ResponseEntry entry = new ResponseEntry();
            if (json == null) {
                throw new JSONException("parameter is null.");
            }

            JSONObject jsonobj = new JSONObject(json);
            JSONArray paymentItems = jsonobj.optJSONArray("payment_items");

            entry.mConsumeId = jsonobj.optString("consume_id", null);
            entry.mStatus = jsonobj.optInt("status", 0);

            JSONObject obj = jsonobj.optJSONObject("user");
            if(obj != null) {
                entry.mUser = new User();
                entry.mUser.mUserStatus = obj.optInt("user_status", 0);
                entry.mUser.mIabAppId = obj.optString("iab_app_id", null);
                entry.mUser.mBalance = obj.optLong("balance", 0);
            }

            if(paymentItems != null) {
                // The array keeps the JSON length, so an element that is not an object leaves a
                // null slot.
                entry.mPaymentItems = new PaymentItem[paymentItems.length()];
                for(int i = 0; i < paymentItems.length(); i++) {
                    obj = paymentItems.optJSONObject(i);
                    if(obj != null){
                        entry.mPaymentItems[i] = PaymentItem.fromJsonObject(obj);
                    }
                }
            }

            return entry;
        }
    }

    static class User {
        /**
         * Values of user_status; createAlertDialog shows an alert for 1 and 2 and treats every
         * other value like 0.
         */
        public static final int STATUS_VALID = 0;
        public static final int STATUS_UNDER_AGE = 1;
        public static final int STATUS_NO_BIRTHDAY = 2;

        public int mUserStatus;
        public String mIabAppId;
        public long mBalance;
    }

    /**
     * This interface is required as request() callback.
     *
     */
    public interface RequestListener {
        /**
         * Called after the progress dialog dismissed as the response was successfully received from platform.
         *
         * @param consumeId [Out] Consume Id
         * @param items [Out] PaymentItems
         */
        void onSuccess(String consumeId, PaymentItem[] items);

        /**
         * Called after the progress dialog dismissed as the response was failed to receive from platform.
         *
         * @param consumeId [Out] Consume Id
         * @param items [Out] PaymentItems
         * @param errorCode [Out] Error Code
         */
        void onFailure(String consumeId, PaymentItem[] items, int errorCode);

        /**
         * Called after the progress dialog dismissed when "Cancel" button was pressed.
         *
         * @param consumeId [Out] Consume Id
         * @param items [Out] PaymentItems
         */
        void onCancel(String consumeId, PaymentItem[] items);
    }

    /**
     * This interface is required as getStatus() callback.
     *
     */
    public interface StatusListener {
        /**
         * Called when the status was successfully received from platform.
         *
         * @param consumeId [Out] Consume Id
         * @param items [Out] PaymentItems
         * @param status [Out] Status(Payment Status)
         */
        void onSuccess(String consumeId, PaymentItem[] items, int status);

        /**
         * Called when the status could not be received or parsed.
         *
         * @param consumeId [Out] Consume Id
         * @param items [Out] PaymentItems
         * @param errorCode [Out] Error Code
         */
        void onFailure(String consumeId, PaymentItem[] items, int errorCode);
    }

    /**
     * Internal callback for create; balance is the user's coin balance taken from the response.
     */
    interface CreateListener {
        void onSuccess(String consumeId, PaymentItem[] items, long balance);
        void onFailure(String consumeId, PaymentItem[] items, int errorCode);
    }

    /**
     * Internal callback for commit; request wraps it to pass each outcome on to a RequestListener.
     */
    interface CommitListener {
        void onSuccess(String consumeId, PaymentItem[] items);
        void onCancel(String consumeId, PaymentItem[] items);
        void onFailure(String consumeId, PaymentItem[] items, int errorCode);
    }
}
