package net.talveren.asdk.unity;

import android.app.Application;
import android.content.Context;

/**
 * The application Unity runs in; it keeps its context for the plug-ins.
 */
public class GreeUnityApplication extends Application {
    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    public static Context getStaticContext() {
        return sContext;
    }
}
