package net.talveren.asdk.api.request;

import android.content.Context;

import java.util.Map;

import net.talveren.asdk.core.apinet.InternalRequestMessage;

/**
 * The RequestMessage class. Sub-class this class and set the appropriate Action parameter to make
 * an API request.
 */
public abstract class RequestMessage extends InternalRequestMessage {

    /**
     * The interface definition of a callback to be invoked when
     * {link RequestMessage#showPermissionConfirmation} method is called.
     */
    public interface OnPermissionConfirmListener {
        /**
         * Called when user confirm the permission update.
         * 
         * @param request the request message which request the permission confirmation.
         */
        public void onUpdatedPermission(RequestMessage request);

        /**
         * Called when user cancel the permission update.
         * 
         * @param request the request message which request the permission confirmation.
         */
        public void onCanceledUpdatePermission(RequestMessage request);
    }

    /**
     * The OAuth Type for the request.
     */
    public enum OAUTH_TYPE {
        /**
         * For the platform API which including user's information. 3-legged OAuth is required.
         */
        THREE_LEGGED,
        /**
         * For others. 2-legged OAuth is also required.
         */
        TWO_LEGGED
    };

    /**
     * Base for caller-defined API requests. Before ApiRequest.execute, action, method and version
     * must be set through the chaining setters below.
     */
    public RequestMessage(Context applicationContext, OnApiResponseCallback callback) {
        super(applicationContext, callback);
    }

    /**
     * Set the OAuth Type for the request. TWO_LEGGED maps to the internal 2-legged type, anything
     * else to the 3-legged one.
     * 
     * @param oauthType the OAuth Type
     * @return the RequestMessage instance
     */
    public RequestMessage setOAuthType(OAUTH_TYPE oauthType) {
        // Defaults to 3-legged. Only TWO_LEGGED switches to 2-legged, so a null argument also
        // yields 3-legged.
        InternalRequestMessage.OAUTH_TYPE requestMessageType = InternalRequestMessage.OAUTH_TYPE._3LEGGED;
        if (oauthType == OAUTH_TYPE.TWO_LEGGED) {
            requestMessageType = InternalRequestMessage.OAUTH_TYPE._2LEGGED;
        }
        super.setOAuthType(requestMessageType);
        return this;
    }

    /**
     * Set the action name for the request, such as user/count.
     * 
     * @param action the action name
     * @return the RequestMessage instance
     */
    public RequestMessage setAction(String action) {
        // Like the other setters, this returns this for chaining. An empty action makes
        // ApiRequest.execute throw IllegalStateException.
        super.setActionInternal(action);
        return this;
    }

    /**
     * Set the method name for the request.
     * 
     * @param method the method name
     * @return the RequestMessage instance
     */
    public RequestMessage setMethod(String method) {
        super.setMethodInternal(method);
        return this;
    }

    /**
     * Set the query parameters for the request.
     * 
     * @param params the query parameters
     * @return the RequestMessage instance
     */
    public RequestMessage setQueryParameters(Map<String, Object> params) {
        super.setQueryParametersInternal(params);
        return this;
    }
    
    /**
     * Set post data for the request.
     * 
     * @param postData the string of post data
     * @return the RequestMessage instance
     */
    public RequestMessage setPostData(String postData) {
        super.setPostDataInternal(postData);
        return this;
    }

    /**
     * Set headers for the request.
     * 
     * @param headers the map of headers
     * @return the RequestMessage instance
     */
    public RequestMessage setHeaders(Map<String, String> headers) {
        super.setHeadersInternal(headers);
        return this;
    }

    /**
     * Set secure flag for the request.
     * 
     * @param isSecure the flag represent secure or not
     * @return the RequestMessage instance
     */
    public RequestMessage setIsSecure(boolean isSecure) {
        super.setIsSecureInternal(isSecure);
        return this;
    }

    /**
     * Set the API version for the request.
     * 
     * @param version the API version
     * @return the RequestMessage instance
     */
    public RequestMessage setVersion(String version) {
        super.setVersionInternal(version);
        return this;
    }

    /**
     * For internal use.
     * 
     * @hide
     */
    @Override
    protected boolean validatePostData(String postData) {
        // Every post data string is accepted here, null included. The content is the caller's
        // responsibility.
        return true;
    }

   /**
    * Trigger the permission confirmation dialog. The default implementation shows nothing and
    * returns false; subclasses may override it.
    * 
    * @param listener a listener to handle the events when user confirmed or canceled the
    *            permission confirmation dialog.
    * @return true if permission can be updated automatically, otherwise false.
    */
      public boolean showPermissionConfirmation(final OnPermissionConfirmListener listener) {
          // False here means no automatic permission update. Subclasses override this to show a
          // dialog and report through the listener.
          return false;
      };
      
      @Override
      public boolean showPermissionConfirmation(final OnPermissionConfirmInternalListener listener) {
          // Adapts the internal listener to the public one, so subclasses only override the public
          // overload. A null internal listener is tolerated, and the events are then dropped.
          return showPermissionConfirmation(new OnPermissionConfirmListener() {
            
            @Override
            public void onUpdatedPermission(RequestMessage request) {
                if (listener != null) {
                    listener.onUpdatedPermission(request);
                }
            }
            
            @Override
            public void onCanceledUpdatePermission(RequestMessage request) {
                if (listener != null) {
                    listener.onCanceledUpdatePermission(request);
                }
            }
        });
      }
}
