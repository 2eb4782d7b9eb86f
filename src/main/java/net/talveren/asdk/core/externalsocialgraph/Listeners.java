package net.talveren.asdk.core.externalsocialgraph;

import org.apache.http.HeaderIterator;

/**
 * Listeners of the external social graph requests.
 */
public class Listeners {
    public interface ExternalFriendsListener {
        /** One page of friends; hasMore tells whether a page follows. */
        void onSuccess(int offset, boolean hasMore, int limit, ExternalFriend[] friends);

        void onFailure(int httpCode, HeaderIterator headers, String response);
    }
}
