package net.talveren.asdk.unity;

import java.util.HashMap;

import net.talveren.asdk.api.GreeUser;

/**
 * Users as maps for Unity.
 */
public class UserPlugin {
    /** id, nickname and userGrade; an empty map for no user. */
    public static HashMap<String, Object> toHashMap(GreeUser user) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        if (user != null) {
            map.put("id", user.getId());
            map.put("nickname", user.getNickname());
            map.put("userGrade", user.getUserGrade());
        }
        return map;
    }
}
