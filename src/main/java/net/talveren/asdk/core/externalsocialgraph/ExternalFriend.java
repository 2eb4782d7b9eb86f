package net.talveren.asdk.core.externalsocialgraph;

import org.json.JSONObject;

/**
 * A friend of the user from one external source: 0 the platform's friends, 1 the address book,
 * 2 facebook.
 */
public class ExternalFriend {
    public static final int TYPE_GREE = 0;
    public static final int TYPE_ADDRESSBOOK = 1;
    public static final int TYPE_FACEBOOK = 2;

    private String mId;
    private int mType;

    public static boolean isValidType(int type) {
        return type == TYPE_GREE || type == TYPE_ADDRESSBOOK || type == TYPE_FACEBOOK;
    }

    /** Reads "id"; the type is set apart. */
    public static ExternalFriend fromJsonObject(JSONObject json) {
        ExternalFriend friend = new ExternalFriend();
        friend.mId = json.optString("id", null);
        return friend;
    }

    public void setType(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }

    public String getId() {
        return mId;
    }
}
