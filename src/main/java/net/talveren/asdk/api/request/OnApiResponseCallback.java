package net.talveren.asdk.api.request;

import java.util.Map;

import org.json.JSONObject;

/**
 * statusCode is the HTTP status. In onFailure, errorCode is one of the ApiResponse.ERROR_*
 * constants, not an HTTP code. The permission callbacks follow the RequestMessage permission
 * confirmation flow.
 */
public interface OnApiResponseCallback {
    /**
     * This method be called when request success
     * 
     * @param result return ApiResponse.RESULT_OK, or RESULT_NG when the reply's result is not "OK"
     * @param json return json response to caller api
     * @param paging return paging info for request.
     * @param rawData return row string of executed request.
     */
    public void onSuccess(int result, JSONObject json, ApiResponse.Paging paging, String rawData);

    /**
     * This method be called when request is failure.
     * 
     * @param errorCode return error code, see ApiResponse for detail
     * @param statusCode return HTTP status code
     * @param errorHeaders return response headers
     * @param errorBody return response body
     */
    public void onFailure(int errorCode, int statusCode, Map<String, String> errorHeaders,
            String errorBody);

    /**
     * This method be called when user canceled when prompting the permission modal dialog.
     */
    void onCanceledUpdatePermission();

    /**
     * This method be called when user agreed when prompting the permission modal dialog and
     * request message would be retried automatically.
     */
    void onUpdatedPermission();

    /**
     * This method be called when user agreed when prompting the permission modal dialog but couldn't
     * get requested permission.
     * 
     * @param scope the permission failed to get.
     */
    void onPermissionScopedOut(String scope);

}
