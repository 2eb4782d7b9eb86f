package net.talveren.reward.sdk;

/** STAND-IN for the reward-ads SDK: keeps the site id and key it is given. */
public class GreeAdsReward {
    private static String sSiteId;
    private static String sSiteKey;

    public static void setAppInfo(String siteId, String siteKey, boolean debug) {
        sSiteId = siteId;
        sSiteKey = siteKey;
    }
}
