package net.talveren.asdk.api.dashboard;

import android.content.Context;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.TaskEventDispatcher;
import net.talveren.asdk.core.dashboard.DashboardModule;

/**
 * Provide ability to integrate dashboard feature. <br>
 * In order to use this function, call initialize at later onCreate or later onResume of first activity. <br>
 * (Refer Activity lifycycle to decide suitable timing.)<br>
 * <br>
 * e.g. - baseActivity extends GreeActivity<br>
 * onCreate(Bundle savedInstanceState){<br>
 * initializeGreePlatform(this);<br>
 * new GreePlatformDashboard().initialize(this)<br> 
 */
public class GreePlatformDashboard {
    private static final String TAG = GreePlatformDashboard.class.getSimpleName();
    
    /**
     * Registers the dashboard module and dispatches its initialized event.<br>
     */
    public void initialize(Context context) {
        // The module is registered on the calling thread before the runnable is handed over, so it
        // is already in the injector when the event is dispatched.
        Injector.addModules(new DashboardModule());
        Core.runOnGreePlatformThread(new Runnable() {
            @Override
            public void run() {
                GLog.d(TAG, "Dashboard moduel is initialized");
                // Runs on the GREE platform thread, not the caller's thread.
                Injector.getInstance(TaskEventDispatcher.class).dispatchEvent(0,
                        15,
                        null,
                        null);
            }
        });
    }
}
