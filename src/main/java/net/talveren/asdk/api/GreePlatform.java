/*
 * Sets up the SDK's process-wide state and holds it in statics. Configuration goes into CoreData
 * first from an XML resource or from explicit arguments, with later puts replacing earlier ones.
 * start then initializes Core and registers the shared service objects with Injector. It then
 * posts the first task event through one shared dispatcher, which listeners join through
 * instance(). The registered Activity and the signed-in GreeUser are held here for the rest of the
 * SDK to read.
 */
package net.talveren.asdk.api;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;

import java.util.Map;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.TaskEventDispatcher;
import net.talveren.asdk.core.notifications.INotifications;
import net.talveren.asdk.core.notifications.NotificationCounts;
import net.talveren.asdk.core.auth.AuthorizerCore;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.auth.OAuthNormalDao;
import net.talveren.asdk.core.storage.CookieStorage;
import net.talveren.asdk.core.storage.JSONStorage;
import net.talveren.asdk.core.storage.LocalStorage;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.util.Url;

/**
 * The SDK's entry point: initialize it once, with the configuration XML and options that win over it.
 */
public class GreePlatform {
    private static final String TAG = GreePlatform.class.getSimpleName();
    private static final GreePlatform sInstance = new GreePlatform();
    /**
     * The same dispatcher is bound into Injector in start, so code that gets TaskEventDispatcher
     * from Injector reaches the listeners registered here.
     */
    private static final TaskEventDispatcher sDispatcher = new TaskEventDispatcher();
    private static Activity sActivity;
    private static GreeUser sLocalUser;

    public static GreePlatform instance() {
        return sInstance;
    }

    /**
     * The XML is read before options are put, so an option replaces an XML value of the same key:
     * XML debug=false with option debug=true leaves "true".
     */
    public static void initialize(Context context, int resId, Map<String, Object> options) {
        loadConfiguration(context, resId);
        CoreData.putAll(options);
        start(context);
    }

    /**
     * No XML is read here; the arguments are put after options, so they win over option keys of
     * the same name, and debug is stored as the string "true" or "false".
     */
    public static void initializeWithUnencryptedConsumerKeyAndSecret(Context context, String appId,
            String consumerKey, String consumerSecret, Map<String, Object> options, boolean debug) {
        CoreData.putAll(options);
        CoreData.put("applicationId", appId);
        CoreData.put("consumerKey", consumerKey);
        CoreData.put("consumerSecret", consumerSecret);
        CoreData.put("debug", String.valueOf(debug));
        start(context);
    }

    private static void loadConfiguration(Context context, int resId) {
        XmlResourceParser parser = context.getResources().getXml(resId);
        try {
            String tag = null;
            // The configuration is read as flat pairs: each text node is trimmed and stored under
            // the name of the most recent start tag, so <consumerKey> abc </consumerKey> stores
            // consumerKey=abc.
            while (parser.getEventType() != XmlResourceParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlResourceParser.START_TAG) {
                    tag = parser.getName();
                } else if (parser.getEventType() == XmlResourceParser.TEXT && tag != null) {
                    CoreData.put(tag, parser.getText().trim());
                }
                parser.next();
            }
        } catch (Exception e) {
            // A parse error is only logged; keys read before it stay in CoreData and
            // initialization goes on.
            GLog.printStackTrace(TAG, e);
        } finally {
            parser.close();
        }
    }

    private static void start(Context context) {
        // Core must be initialized first, because the bindings below build their objects from
        // Core.getInstance().getContext().
        Core.initialize(context);
        Injector.addModules(new Injector.Module() {
            @Override
            protected void configure() {
                bind(TaskEventDispatcher.class, sDispatcher);
                bind(LocalStorage.class, new LocalStorage(Core.getInstance().getContext()));
                NotificationCounts counts = new NotificationCounts();
                bind(NotificationCounts.class, counts);
                // A single NotificationCounts object is bound under both types, so both lookups
                // share the same counts.
                bind(INotifications.class, counts);
                bind(JSONStorage.class, new JSONStorage(Core.getInstance().getContext()));
                bind(IAuthorizer.class, new AuthorizerCore(Core.getInstance().getContext()));
                bind(OAuthNormalDao.class, new OAuthNormalDao());
            }
        });
        // Posted to the main thread, where initialize is called, so listeners registered right after it hear it.
        Core.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sDispatcher.dispatchEvent(0, 6, null, null);
            }
        });
    }

    public void registerTaskEventListener(GreePlatformListener.TaskEventListener listener) {
        sDispatcher.registerListener(listener);
    }

    public void unRegisterTaskEventListener(GreePlatformListener.TaskEventListener listener) {
        sDispatcher.unRegisterListener(listener);
    }

    public static void registerActivity(Activity activity) {
        sActivity = activity;
    }

    /**
     * The activity is cleared only if it is the one registered last, so a late unregister from an
     * older activity leaves a newer one in place.
     */
    public static void unRegisterActivity(Activity activity) {
        if (sActivity == activity) {
            sActivity = null;
        }
    }

    public static GreeUser getLocalUser() {
        return sLocalUser;
    }

    /** Set by sign-in once the signed-in user is loaded; null after logout. */
    public static void setLocalUser(GreeUser user) {
        sLocalUser = user;
    }

    public static String getLocalUserId() {
        // Null when no user is set, as before sign-in or after logout.
        return sLocalUser == null ? null : sLocalUser.getId();
    }

    public static String getAppVersion() {
        return Core.getAppVersion();
    }

    public static String getSdkVersion() {
        return Core.getSdkVersion();
    }

    public static String getSdkBuild() {
        return Core.getSdkBuild();
    }

    /** Sets a cookie of the SDK's own, such as mdName, for the platform's pages. */
    public static void setOriginalCookie(String name, String value) {
        CookieStorage.setCookie(Url.getCookieDomain(), name + "=" + value);
    }
}
