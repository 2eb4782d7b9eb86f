/*
 * Wraps another callback. Successes pass straight through. Only a failure with a 3xx status is
 * searched for a Location header, and when one is found its value goes to the listener instead of
 * the wrapped callback's onFailure.
 */
package net.talveren.asdk.core.request;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;

/**
 * Hands each redirect's Location, custom schemes too, to the OnRedirectListener instead of
 * following it; every other answer goes to the callback.
 */
public class RedirectHandler<T> implements OnResponseCallbackInternal<T> {
    public interface OnRedirectListener {
        void onRedirect(String scheme);
    }

    private final OnResponseCallbackInternal<T> mCallback;
    private final OnRedirectListener mListener;

    public RedirectHandler(OnResponseCallbackInternal<T> callback, OnRedirectListener listener) {
        mCallback = callback;
        mListener = listener;
    }

    @Override
    public void onSuccess(int responseCode, HeaderIterator headers, T response) {
        mCallback.onSuccess(responseCode, headers, response);
    }

    @Override
    public void onFailure(int responseCode, HeaderIterator headers, String response) {
        // Integer division picks 300 to 399: for example, 302 / 100 is 3. A status-0 connection
        // failure never reads headers, and a 3xx answer without a Location header falls back to
        // onFailure.
        String location = responseCode / 100 == 3 ? location(headers) : null;
        if (location != null) {
            mListener.onRedirect(location);
        } else {
            mCallback.onFailure(responseCode, headers, response);
        }
    }

    private static String location(HeaderIterator headers) {
        // Returns the first header named Location in any case, or null when headers is null or no
        // such header is found.
        while (headers != null && headers.hasNext()) {
            Header header = headers.nextHeader();
            if ("Location".equalsIgnoreCase(header.getName())) {
                return header.getValue();
            }
        }
        return null;
    }
}
