/*
 * Turns a request message into a runnable API call: the public constructor takes a caller-built
 * RequestMessage, while the static factories build fixed payment, shop and user-request messages
 * around a callback. The factories that take an ApiPostData copy its serialized JSON string into
 * the message as the post body. Call execute once the message is complete; it checks the message,
 * then hands it to RequestExecuter. finish is passed straight through to the message.
 */
package net.talveren.asdk.api.request;

import android.content.Context;
import android.text.TextUtils;

import net.talveren.asdk.core.apinet.InternalRequestMessage;
import net.talveren.asdk.core.apinet.RequestExecuter;
import net.talveren.asdk.core.apinet.payment.ConsumeCommitMessage;
import net.talveren.asdk.core.apinet.payment.ConsumeCreateMessage;
import net.talveren.asdk.core.apinet.payment.ConsumeGetMessage;
import net.talveren.asdk.core.apinet.payment.ShopItemMessage;
import net.talveren.asdk.core.apinet.payment.ShopMessage;
import net.talveren.asdk.core.apinet.user.RequestServiceMessage;

/**
 * Basic API Request. Instantiate and invoke execute(). When a response is received, the
 * OnApiResponseCallback of the request message is triggered.
 * 
 */
public class ApiRequest {

    /**
     * Every method here works on this one message; the request itself holds no other state.
     */
    private InternalRequestMessage mRequestMessage;

    public ApiRequest(RequestMessage requestMessage) {
        mRequestMessage = requestMessage;
    }

    /**
     * Used only by the factories, for message types that extend InternalRequestMessage but not the
     * public RequestMessage.
     */
    private ApiRequest(InternalRequestMessage requestMessage) {
        mRequestMessage = requestMessage;
    }

    /**
     * Start the request
     */
    public void execute() throws IllegalStateException {
        // The checks run in the order action, method, version, and the first empty one throws, so
        // nothing is sent. TextUtils.isEmpty treats both null and "" as empty.
        if (TextUtils.isEmpty(mRequestMessage.getAction())) {
            throw new IllegalStateException("api action is not set");
        }

        if (TextUtils.isEmpty(mRequestMessage.getMethod())) {
            throw new IllegalStateException("api method is not set");
        }

        if (TextUtils.isEmpty(mRequestMessage.getVersion())) {
            throw new IllegalStateException("api version is not set");
        }
        RequestExecuter.execute(mRequestMessage);
    }

    /**
     * Finishes the underlying request message.
     */
    public void finish() {
        mRequestMessage.finish();
    }

    public static ApiRequest newRequest(Context context, ApiPostData postData,
            OnApiResponseCallback callback) {

        RequestServiceMessage requestMessage = new RequestServiceMessage(context, callback);
        // The body is the JSON text built by ApiPostData.newRequestPostData, for example
        // {"title":"t","to_user_ids":"3,7,12"}.
        requestMessage.setPostDataInternal(postData.getPostData());
        return new ApiRequest(requestMessage);
    }

    public static ApiRequest newShop(Context context, int offset, int limit,
            OnApiResponseCallback callback) {

        ShopMessage requestMessage = new ShopMessage(context, offset, limit, callback);
        return new ApiRequest(requestMessage);
    }

    public static ApiRequest newShopItem(Context context, String shopItemId,
            OnApiResponseCallback callback) {

        ShopItemMessage requestMessage = new ShopItemMessage(context, shopItemId, callback);
        return new ApiRequest(requestMessage);
    }

    public static ApiRequest newConsumeCreate(Context context, ApiPostData postData,
            OnApiResponseCallback callback) {

        ConsumeCreateMessage requestMessage = new ConsumeCreateMessage(context, callback);
        // Expects the JSON built by ApiPostData.newConsumeCreatePostData.
        requestMessage.setPostDataInternal(postData.getPostData());
        return new ApiRequest(requestMessage);
    }

    public static ApiRequest newConsumeGet(Context context, String paymentId,
            OnApiResponseCallback callback) {

        ConsumeGetMessage requestMessage = new ConsumeGetMessage(context, paymentId, callback);
        return new ApiRequest(requestMessage);
    }

    public static ApiRequest newConsumeCommit(Context context, String paymentId,
            ApiPostData postData, OnApiResponseCallback callback) {

        ConsumeCommitMessage requestMessage = new ConsumeCommitMessage(context, paymentId, callback);
        // The payment id goes to the message constructor, while the body comes from
        // ApiPostData.newConsumeCommitPostData.
        requestMessage.setPostDataInternal(postData.getPostData());
        return new ApiRequest(requestMessage);
    }

}
