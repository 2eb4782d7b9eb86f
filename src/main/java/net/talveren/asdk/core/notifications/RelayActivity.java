/*
 * Shows the notification board. It fetches all of the user's notifications, writes the whole
 * answer to a disk cache entry and each filter's array to the storage table, refreshes the counts,
 * and then redraws the tab last chosen from the cache. Three adapters, one per tab, share the
 * single list view; tapping a tab swaps the adapter and has it load from the cache. Tapping before
 * the fetch ends shows what the cache already held, and a failed fetch redraws the current tab
 * from that older cache.
 */
package net.talveren.asdk.core.notifications;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ListView;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.IOException;
import java.util.ArrayList;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.notifications.ui.NotificationAdapterBase;
import net.talveren.asdk.core.notifications.ui.NotificationAppsAdapter;
import net.talveren.asdk.core.notifications.ui.NotificationData;
import net.talveren.asdk.core.notifications.ui.NotificationFriendsAdapter;
import net.talveren.asdk.core.notifications.ui.NotificationSNSAdapter;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;
import net.talveren.asdk.core.storage.JSONStorage;
import net.talveren.asdk.core.util.Url;

import org.apache.http.HeaderIterator;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens the notification board for a notification's data. The board loads the user's notifications
 * from the server into the cache, then shows one of its lists (games, activity, friends) at a time.
 */
public class RelayActivity extends Activity {
    private static final String TAG = RelayActivity.class.getSimpleName();
    /** The lists of the server's answer, each cached in its own rows. */
    private static final String[] FILTERS = {NotificationAppsAdapter.FILTER_TARGET,
            NotificationAppsAdapter.FILTER_OTHERS, NotificationSNSAdapter.FILTER_ACTIVITY,
            NotificationFriendsAdapter.FILTER_FRIENDS};
    /**
     * Index i of this array becomes the tab number passed to show, so the order must match
     * mAdapters.
     */
    private static final String[] TABS = {"gree_notification_tab_apps", "gree_notification_tab_activity",
            "gree_notification_tab_friends"};

    private NotificationAdapterBase[] mAdapters;
    private ListView mList;
    /**
     * The tab last shown, 0 until a tab is tapped; both fetch callbacks redraw this tab.
     */
    private int mShown;

    /**
     * Starts the board from the given activity with the bundle as the intent's extras; onCreate
     * does not read them.
     */
    public static void redirectToNotificationBoard(Activity activity, Bundle bundle) {
        Intent intent = new Intent(activity, RelayActivity.class);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(RR.layout("gree_notification_board"));
        mList = (ListView) findViewById(RR.id("gree_notification_list"));
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Indexed by tab: 0 games (apps adapter), 1 activity (SNS adapter), 2 friends. Each starts
        // with an empty list that loadNotifications adds to.
        mAdapters = new NotificationAdapterBase[] {
                new NotificationAppsAdapter(this, metrics, new ArrayList<NotificationData>()),
                new NotificationSNSAdapter(this, metrics, new ArrayList<NotificationData>()),
                new NotificationFriendsAdapter(this, metrics, new ArrayList<NotificationData>())};
        for (int i = 0; i < TABS.length; i++) {
            // Copied into a final local so each listener keeps its own index; an anonymous class
            // cannot capture the changing loop variable.
            final int tab = i;
            findViewById(RR.id(TABS[i])).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    show(tab);
                }
            });
        }
        // The counts follow the list, so that showing a list knows what is unread.
        new JsonClient().oauth(Url.getApiEndpointWithAction("/notification/@me/@all"), "GET", null, false,
                new OnResponseCallbackInternal<String>() {
            @Override
            public void onSuccess(int statusCode, HeaderIterator headers, String response) {
                try {
                    // A missing "entry" throws JSONException and nothing is stored, but the counts
                    // are still refreshed and the tab is still shown.
                    store(new JSONObject(response).getJSONObject("entry"));
                } catch (IOException e) {
                    GLog.printStackTrace(TAG, e);
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                }
                // show runs in the done callback, so it comes after the counts request ends,
                // whether that request succeeds or fails.
                Injector.getInstance(NotificationCounts.class).updateCounts(new Runnable() {
                    @Override
                    public void run() {
                        show(mShown);
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, HeaderIterator headers, String response) {
                GLog.e(TAG, "notifications not loaded: " + statusCode + " " + response);
                // Nothing new was stored, so the tab is redrawn from what the cache held before.
                show(mShown);
            }
        });
    }

    /** Shows a list from the cache: 0 games, 1 activity, 2 friends. */
    private void show(int tab) {
        mShown = tab;
        // Setting the adapter replaces what the list shows; loadNotifications then reads that
        // adapter's cells from the cache.
        mList.setAdapter(mAdapters[tab]);
        mAdapters[tab].loadNotifications();
    }

    /** The whole answer goes to the cache entry the games list reads, each list to its rows. */
    private void store(JSONObject entry) throws IOException {
        // Opens the cache in the private "notification" directory with app version 1, one value
        // per entry and a 1 MiB size limit. An IOException from here on reaches onCreate's catch
        // before the storage table is touched.
        DiskLruCache cache = DiskLruCache.open(getDir("notification", Context.MODE_PRIVATE), 1, 1, 1048576L);
        try {
            // Overwrites the entry's single value with the JSON text of the whole answer.
            DiskLruCache.Editor editor = cache.edit("notification_json_all");
            editor.set(0, entry.toString());
            editor.commit();
        } finally {
            // Closing in finally releases the cache even when the write throws.
            cache.close();
        }
        JSONStorage storage = Injector.getInstance(JSONStorage.class);
        // A filter absent from the answer passes null, since optJSONArray returns null for a
        // missing key.
        for (String filter : FILTERS) {
            storage.replace(filter, entry.optJSONArray(filter));
        }
    }
}
