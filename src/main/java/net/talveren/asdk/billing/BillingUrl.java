package net.talveren.asdk.billing;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.util.CoreData;

/**
 * The wallet's addresses, taken from the settings by initialize(): walletResourceUrl and
 * reloginUrl when given, otherwise under the one base setting serverUrl.
 */
public class BillingUrl {
    private static String sWalletResourceUrl;
    private static String sReloginUrl;

    public static void initialize() {
        String server = CoreData.get("serverUrl");
        sWalletResourceUrl = CoreData.get("walletResourceUrl", server + "/wallet/resource/index.json");
        sReloginUrl = CoreData.get("reloginUrl", server + "/auth/relogin") + "?app_id=" + Core.getAppId();
    }

    /** The index of the wallet's resource files: {group: {file name: URL}}. */
    public static String getWalletResourceUrl() {
        return sWalletResourceUrl;
    }

    /** The page that signs the game's user in again; carries a query string already. */
    public static String getReloginUrl() {
        return sReloginUrl;
    }
}
