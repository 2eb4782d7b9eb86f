/*
 * Robolectric tests of the notification features, run against a local PlatformServer that each
 * test starts and signs in as user 1001. They cover badge counts reported to Unity, the
 * notification board's lists and its read marking, local notifications posted from alarm
 * broadcasts, push requests reaching the server outbox, and paged external friends. Each test
 * seeds the server with add or addExternalFriend and then triggers the code. It then calls settle
 * so that work on the platform thread and the main looper finishes before the assertions. Listener
 * outcomes are gathered in mResults, in the order they arrive.
 */
package net.talveren.asdk.core.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HeaderIterator;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.talveren.asdk.TestPlatform;
import net.talveren.asdk.Wait;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.alarm.ScheduledNotificationListenerInternal;
import net.talveren.asdk.core.externalsocialgraph.ExternalFriend;
import net.talveren.asdk.core.externalsocialgraph.Listeners;
import net.talveren.asdk.core.externalsocialgraph.request.ExternalUsersRequest;
import net.talveren.asdk.core.notifications.request.PushNotificationRequest;
import net.talveren.asdk.core.notifications.ui.NotificationData;
import net.talveren.asdk.core.storage.JSONStorage;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.stub.PlatformServer;
import net.talveren.asdk.unity.GreeBadgeValuePlugin;
import net.talveren.asdk.unity.GreeCustomPlayerActivity;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private PlatformServer mServer;
    /**
     * Assertions compare the whole list, so an extra or a missing callback fails the test; it is
     * synchronized because callbacks and the test thread both touch it.
     */
    private final List<String> mResults = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        // Every test gets a fresh server with 1001's token stored, so the notifications and
        // friends it seeds belong to the signed-in user.
        mServer = TestPlatform.start();
        TestPlatform.putToken(mServer, "1001");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Runs the platform thread and the main looper until the requests in flight have answered. */
    private static void settle() throws Exception {
        // Each round drains the platform thread and then the main looper. Repeating lets a
        // callback that starts a further request finish too, up to six hops; a longer chain would
        // still be running when settle returns.
        for (int i = 0; i < 6; i++) {
            Wait.forPlatformThread();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void add(String kind, int count) {
        for (int i = 0; i < count; i++) {
            // Each text is the kind plus an index, so add("notification_target", 2) creates
            // "notification_target 0" and "notification_target 1"; the board test checks one of
            // these texts.
            mServer.addNotification("1001", kind, kind + " " + i);
        }
    }

    /** The cell types of the list shown, such as "1210" (header, invite, header, notification). */
    private static String cells(ListView list) {
        StringBuilder types = new StringBuilder();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The cast assumes every adapter item is a NotificationData, and the string follows
            // the adapter's row order.
            types.append(((NotificationData) adapter.getItem(i)).cellType);
        }
        return types.toString();
    }

    private static int unreadRows(String filter) {
        // Counts straight from the local JSONStorage database, the store the board's read marking
        // has to update.
        Cursor cursor = Injector.getInstance(JSONStorage.class).getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM notifications WHERE filter = ? AND unread = 1", new String[] {filter});
        // COUNT(*) always yields exactly one row, so moveToFirst needs no check, and no matching
        // rows gives 0.
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    @Test
    public void badgeValueReachesUnity() throws Exception {
        // One notification each of three kinds; the assertions below expect Unity to be told 2,
        // index 2 to hold 2 and index 3 to hold 1.
        add("notification_target", 1);
        add("notification_other", 1);
        add("notification_friend", 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // The Unity message is looked for in standard output, so System.out is swapped for a
        // buffer during the update; autoflush and UTF-8 match how the buffer is read back.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            GreeBadgeValuePlugin.getInstance().updateBadgeValue();
            settle();
        } finally {
            // Restored in finally so that a failing update or settle does not leave later tests
            // writing into the buffer.
            System.setOut(stdout);
        }
        // The captured output doubles as the failure message, showing what was actually sent when
        // the expected line is missing.
        assertTrue(out.toString("UTF-8"), out.toString("UTF-8").contains("UnitySendMessage GreeReceiver OnBadgeCountUpdated 2\n"));
        GreeBadgeValuePlugin plugin = GreeBadgeValuePlugin.getInstance();
        assertEquals("0 2 1", plugin.getBadgeValue(1) + " " + plugin.getBadgeValue(2) + " " + plugin.getBadgeValue(3));
    }

    @Test
    public void boardShowsListsAndMarksShownOnesRead() throws Exception {
        add("notification_target", 2);
        add("notification_friend", 1);
        Bundle data = new Bundle();
        data.putString("type", "message");
        // redirectToNotificationBoard starts the board from a game activity; that activity's
        // shadow records the intent, which is then used to build the board as the system would.
        android.app.Activity game = Robolectric.buildActivity(GreeCustomPlayerActivity.class).setup().get();
        RelayActivity.redirectToNotificationBoard(game, data);
        Intent started = shadowOf(game).getNextStartedActivity();
        RelayActivity board = Robolectric.buildActivity(RelayActivity.class, started).setup().get();
        // The board loads its lists asynchronously, so settle lets them arrive before the cells
        // are read.
        settle();
        ListView list = (ListView) board.findViewById(RR.id("gree_notification_list"));
        // invite header and cell, app header and two notifications, others header and "none"
        assertEquals("1210014", cells(list));
        // Row 3 is the first notification after the app header, and its text shows that the item
        // added second is listed first.
        assertEquals("notification_target 1", ((NotificationData) list.getAdapter().getItem(3)).text);
        // Switching tabs changes what the same ListView shows, so cells reads it again; each of
        // the two other tabs has a single cell here.
        board.findViewById(RR.id("gree_notification_tab_activity")).performClick();
        assertEquals("4", cells(list));
        board.findViewById(RR.id("gree_notification_tab_friends")).performClick();
        assertEquals("0", cells(list));
        settle();
        // settle alone does not finish the read marking, so the test polls the database for up to
        // about two seconds (100 × 20 ms) before asserting.
        for (int i = 0; i < 100 && unreadRows("notification_friend") + unreadRows("notification_target") > 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(0, unreadRows("notification_friend") + unreadRows("notification_target"));
        // Refreshes the counts once the rows are read; indices 2 and 3 are expected to drop to
        // zero.
        Injector.getInstance(NotificationCounts.class).updateCounts();
        settle();
        assertEquals(0, Injector.getInstance(NotificationCounts.class).getNotificationCount(2));
        assertEquals(0, Injector.getInstance(NotificationCounts.class).getNotificationCount(3));
    }

    @Test
    public void listsOfferSeeAllAndLoadingAtTheirLimits() throws Exception {
        add("notification_target", 2);
        for (String kind : new String[] {"notification_other", "notification_activity", "notification_friend"}) {
            add(kind, 6);
        }
        // Expected cell sequences for rounds n = 0, 1, 2, as the target count goes 2, 3, 4 and the
        // other counts go 6, 7, 8. Rounds 1 and 2 expect the same strings, so going from 3 to 4
        // targets, or from 7 to 8 others, changes nothing that is shown.
        String[] apps = {"121001" + "000000", "12100021" + "00000003", "12100021" + "00000003"};
        String[] others = {"000000", "00000003", "00000003"};
        for (int n = 0; n < 3; n++) {
            // A board built fresh each round reads the data as it stands now; the round's counts
            // appear in each assertion message.
            RelayActivity board = Robolectric.buildActivity(RelayActivity.class).setup().get();
            settle();
            ListView list = (ListView) board.findViewById(RR.id("gree_notification_list"));
            assertEquals("target " + (2 + n), apps[n], cells(list));
            board.findViewById(RR.id("gree_notification_tab_activity")).performClick();
            assertEquals("activity " + (6 + n), others[n], cells(list));
            board.findViewById(RR.id("gree_notification_tab_friends")).performClick();
            assertEquals("friends " + (6 + n), others[n], cells(list));
            // One more of every kind for the next round, so each count grows by exactly one.
            for (String kind : new String[] {"notification_target", "notification_other", "notification_activity", "notification_friend"}) {
                add(kind, 1);
            }
        }
        // a fresh install that cannot load: no cache entry and no rows
        Context context = RuntimeEnvironment.getApplication();
        // Emptying the notification directory and the table and clearing the token leaves the
        // board with no cache, no rows and no way to fetch.
        for (java.io.File file : context.getDir("notification", Context.MODE_PRIVATE).listFiles()) {
            file.delete();
        }
        Injector.getInstance(JSONStorage.class).getWritableDatabase().delete("notifications", null, null);
        CoreData.put("oauthAccessToken", null);
        RelayActivity board = Robolectric.buildActivity(RelayActivity.class).setup().get();
        settle();
        ListView list = (ListView) board.findViewById(RR.id("gree_notification_list"));
        // The app section and the others section each fall back to one cell of type 4, and the
        // friends tab shows only that cell.
        assertEquals("1414", cells(list));
        board.findViewById(RR.id("gree_notification_tab_friends")).performClick();
        assertEquals("4", cells(list));
    }

    @Test
    public void broadcastPostsLocalNotificationAndTellsTheRegister() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Maps notify id 7 to the user data that the listener should receive when notification 7
        // fires.
        LocalNotificationRegister.register(7, "stamina full");
        LocalNotificationRegister.setListener(new ScheduledNotificationListenerInternal() {
            public void onNotified(String userData) {
                mResults.add(userData);
            }
        });
        // The first broadcast reaches the same receiver with an unrelated action. The single
        // notification and the single listener call asserted below show that it posts nothing.
        Intent intent = new Intent("other.action").setPackage(context.getPackageName());
        context.sendBroadcast(new Intent(intent).setClassName(context, "net.talveren.asdk.core.alarm.ScheduledNotificationEternalReceiver"));
        // The alarm broadcast names the receiver explicitly and carries the id, title, text and
        // ticker as extras.
        context.sendBroadcast(new Intent("net.talveren.asdk.api.alarm.stamina")
                .setClassName(context, "net.talveren.asdk.core.alarm.ScheduledNotificationEternalReceiver")
                .putExtra("notifyId", 7).putExtra("title", "Stamina").putExtra("message", "Your stamina is full")
                .putExtra("barMessage", "Stamina full"));
        // Broadcast receivers run on the main looper, so idling it delivers both broadcasts before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getNotification(7);
        assertEquals("Stamina", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your stamina is full", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Stamina full", notification.tickerText);
        // The notification's tap intent opens the game activity.
        assertEquals(GreeCustomPlayerActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // Only the data registered for id 7 reaches the listener, and only once.
        assertEquals(List.of("stamina full"), mResults);
    }

    @Test
    public void pushReachesTheOutboxAndNeedsBodyAndRecipients() throws Exception {
        // The request is made with 1001's token, which the server records as "from" in the outbox
        // entry.
        new PushNotificationRequest().setBody("Come back!").setRecipients(new String[] {"1002", "1003"})
                .exec(new PushNotificationRequest.PushNotificationRequestListener() {
            public void onSuccess(int responseCode, HeaderIterator headers, String response) {
                mResults.add("ok " + responseCode);
            }

            public void onFailure(int responseCode, HeaderIterator headers, String response) {
                mResults.add("fail " + responseCode);
            }
        });
        settle();
        assertEquals(List.of("ok 200"), mResults);
        // Compared as a string, so the outbox entry's key order must match exactly.
        assertEquals("{\"from\":\"1001\",\"body\":\"Come back!\",\"recipients\":[\"1002\",\"1003\"]}",
                mServer.getOutbox().get(0).toString());
        // exec throws when the body or the recipients are missing, so the null listener is never
        // used; the outbox size staying at 1 shows nothing was sent.
        assertThrows(IllegalStateException.class, () -> new PushNotificationRequest().setRecipients(new String[] {"1002"}).exec(null));
        assertThrows(IllegalStateException.class, () -> new PushNotificationRequest().setBody("Come back!").exec(null));
        assertEquals(1, mServer.getOutbox().size());
    }

    @Test
    public void externalFriendsPagePerType() throws Exception {
        String[] services = {"greefriends", "addressbook", "facebook"};
        for (int type = 0; type < 3; type++) {
            // Three friends per service with ids service+0 to service+2, added in type order
            // greefriends, addressbook, facebook.
            for (int i = 0; i < 3; i++) {
                mServer.addExternalFriend("1001", services[type], services[type] + i, "Friend " + i);
            }
        }
        Listeners.ExternalFriendsListener listener = new Listeners.ExternalFriendsListener() {
            public void onSuccess(int offset, boolean hasMore, int limit, ExternalFriend[] friends) {
                StringBuilder page = new StringBuilder(offset + " " + hasMore + " " + limit);
                for (ExternalFriend friend : friends) {
                    page.append(" ").append(friend.getType()).append(":").append(friend.getId());
                }
                mResults.add(page.toString());
            }

            public void onFailure(int httpCode, HeaderIterator headers, String response) {
                mResults.add("fail " + httpCode + " " + response);
            }
        };
        for (int type = 0; type < 3; type++) {
            // Offset 1 with limit 2 returns entries 1 and 2 of three, and hasMore is false because
            // none follow; the printed type matches the index passed in.
            assertTrue(new ExternalUsersRequest().getExternalFriends(type, 1, 2, listener));
            settle();
        }
        // Type 3 is out of range and is refused on the spot with false, so no callback is added to
        // mResults.
        assertFalse(new ExternalUsersRequest().getExternalFriends(3, 0, 2, listener));
        // Offset 3 is past the three facebook friends; the server answers 200 with a message,
        // which the request passes to onFailure.
        assertTrue(new ExternalUsersRequest().getExternalFriends(2, 3, 2, listener));
        settle();
        assertEquals(List.of("1 false 2 0:greefriends1 0:greefriends2", "1 false 2 1:addressbook1 1:addressbook2",
                "1 false 2 2:facebook1 2:facebook2", "fail 200 Type 2 is empty."), mResults);
    }
}
