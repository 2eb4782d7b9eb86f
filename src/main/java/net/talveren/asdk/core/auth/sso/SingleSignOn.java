package net.talveren.asdk.core.auth.sso;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Single sign-on through the platform's own app.
 */
public class SingleSignOn {
    /** Whether the app of that package is installed to take a sign-on request. */
    public static boolean isAvailableSsoRequest(Context context, String packageName) {
        if (packageName == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
