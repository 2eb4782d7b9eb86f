package net.talveren.asdk.core.request;

import org.apache.http.HeaderIterator;

/**
 * The outcome of one HTTP request: a 2xx status reaches onSuccess, any other status or a failed
 * connection (status 0, headers null) reaches onFailure.
 */
public interface OnResponseCallbackInternal<T> {
    void onSuccess(int responseCode, HeaderIterator headers, T response);

    void onFailure(int responseCode, HeaderIterator headers, String response);
}
