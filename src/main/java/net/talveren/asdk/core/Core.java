/*
 * Keeps the application context once initialize() has run; getInstance() returns null before that.
 * Settings are read from CoreData on every call and are not cached here. Main-thread work is
 * posted through a Handler on the main looper. Background work goes to a single-thread executor
 * that is created with the class.
 */
package net.talveren.asdk.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.core.util.CoreData;

/**
 * The platform's state: its context, its settings and its two threads.
 */
public class Core {
    private static final String SDK_VERSION = "1.0.0";
    private static final String SDK_BUILD = "1";
    private static Core sInstance;
    private static final ExecutorService sPlatformThread = Executors.newSingleThreadExecutor();
    private final Context mContext;

    private Core(Context context) {
        // Stores the application context so that a static reference does not hold an activity. It
        // falls back to the given context when there is no application context.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static void initialize(Context context) {
        // A second call replaces the instance, and its context, for all later callers.
        sInstance = new Core(context);
    }

    public static Core getInstance() {
        return sInstance;
    }

    public Context getContext() {
        return mContext;
    }

    public boolean debugging() {
        // Only "true", in any case, counts as true; a missing setting defaults to false.
        return Boolean.parseBoolean(CoreData.get("debug", "false"));
    }

    public String getGreeAppPackageName() {
        return CoreData.get("greeAppPackageName");
    }

    public static String getAppId() {
        return CoreData.get("applicationId");
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public static String getSdkBuild() {
        return SDK_BUILD;
    }

    public static String getAppVersion() {
        // Reads sInstance, so initialize() must run first; it returns null if the package cannot
        // be found.
        Context context = sInstance.mContext;
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getLocalUserId() {
        return GreePlatform.getLocalUserId();
    }

    /** Posts the runnable to the main thread. */
    public static void runOnUiThread(Runnable runnable) {
        // A new Handler is made for each call; the runnable runs later, even when the caller is
        // already on the main thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Runs the runnable on the platform's one background thread, in order. */
    public static void runOnGreePlatformThread(Runnable runnable) {
        sPlatformThread.execute(runnable);
    }
}
