/*
 * Callback contract for ApiNet results: success passes a result code, the parsed entry, paging and
 * the raw body; failure passes error and status codes, headers and body; a third method carries a
 * scope message.
 */
package net.talveren.asdk.core.apinet;

import java.util.Map;

import net.talveren.asdk.api.request.ApiResponse;

import org.json.JSONObject;

/**
 * The callback to get request results in ApiNet
 */
public interface OnApiNetResponseCallback {

	public void onSuccess(int result, JSONObject entry, ApiResponse.Paging paging, String body);

	public void onFailure(int errorCode, int statusCode, Map<String, String> headers, String body);

    public void onPermissionScopedOut(String message);
}
