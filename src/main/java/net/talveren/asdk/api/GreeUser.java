/*
 * Immutable view of a server user object.
 */
package net.talveren.asdk.api;

import org.json.JSONObject;

/**
 * A user of the platform, as the server describes it.
 */
public class GreeUser {
    private final String mId;
    private final String mNickname;
    private final int mUserGrade;

    /**
     * Missing keys give null for id and nickname and 0 for userGrade, so callers must allow null
     * ids.
     */
    public GreeUser(JSONObject json) {
        mId = json.optString("id", null);
        mNickname = json.optString("nickname", null);
        mUserGrade = json.optInt("userGrade", 0);
    }

    public String getId() {
        return mId;
    }

    public String getNickname() {
        return mNickname;
    }

    public int getUserGrade() {
        return mUserGrade;
    }
}
