package net.talveren.asdk.api;

import org.apache.http.HeaderIterator;

/**
 * The outcome of a request made through Request: a 2xx status reaches onSuccess, any other status
 * or a failed connection (status 0) reaches onFailure. Called on the main thread.
 */
public interface OnResponseCallback<T> {
    void onSuccess(int responseCode, HeaderIterator headers, T response);

    void onFailure(int responseCode, HeaderIterator headers, String response);
}
