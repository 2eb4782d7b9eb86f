/*
 * Exercises ApiRequest against the PlatformServer stub. setUp starts the stub, signs in user 1001
 * and stocks two shop items (Sword at 100, then Shield at 50). Each request runs on its own; its
 * callbacks land in an Outcome, which writes one line per callback, and await polls until enough
 * lines are there. The tests cover entries and paging, the consume flow from create to commit,
 * permission reads and writes, the scoped-out path with its confirmation dialog, forged replies,
 * and how error codes follow from HTTP status and reply content.
 */
package net.talveren.asdk.api.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import net.talveren.asdk.TestPlatform;
import net.talveren.asdk.Wait;
import net.talveren.asdk.core.apinet.ApiNetRequest;
import net.talveren.asdk.core.apinet.InternalRequestMessage.OAUTH_TYPE;
import net.talveren.asdk.core.apinet.OnApiNetResponseCallback;
import net.talveren.asdk.core.apinet.permission.PermissionApiPostData;
import net.talveren.asdk.core.apinet.permission.PermissionApiRequest;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.stub.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {
    private PlatformServer mServer;
    private Context mContext;

    /** Records each callback as a line; keeps the last entry and paging. */
    static class Outcome implements OnApiResponseCallback {
        /**
         * Kept synchronized because await reads it while callbacks append to it.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        JSONObject entry;
        ApiResponse.Paging paging;

        public void onSuccess(int result, JSONObject json, ApiResponse.Paging paging, String rawData) {
            entry = json;
            this.paging = paging;
            // Lines read "success <result>", and success also keeps the entry and paging for the
            // asserts.
            calls.add("success " + result);
        }

        public void onFailure(int errorCode, int statusCode, Map<String, String> headers, String body) {
            // Lines read "failure <errorCode> <statusCode>", for example "failure 3 403".
            calls.add("failure " + errorCode + " " + statusCode);
        }

        public void onCanceledUpdatePermission() {
            calls.add("canceled");
        }

        public void onUpdatedPermission() {
            calls.add("updated");
        }

        public void onPermissionScopedOut(String url) {
            calls.add("scopedOut " + url);
        }

        /** Waits, bounded, until n callbacks came; returns the last. */
        String await(int n) throws Exception {
            for (int i = 0; i < 500 && calls.size() < n; i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            }
            assertTrue(calls.toString(), calls.size() >= n);
            return calls.get(n - 1);
        }
    }

    /** A caller's own message, as an app would write one. */
    static class GameMessage extends RequestMessage {
        GameMessage(Context context, OnApiResponseCallback callback) {
            super(context, callback);
        }
    }

    @Before
    public void setUp() throws Exception {
        mServer = TestPlatform.start();
        // Lets the platform thread run what it has pending before the sign-in writes the token
        // into CoreData.
        Wait.forPlatformThread();
        TestPlatform.signIn(mServer, "1001");
        mContext = Robolectric.buildActivity(Activity.class).setup().get();
        // The shop order is Sword, then Shield: offset 0 gives Sword and offset 1 gives Shield.
        mServer.putShopItem("s1", "Sword", 100);
        mServer.putShopItem("s2", "Shield", 50);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Waits only for the first callback; tests that expect more call await again.
     */
    private Outcome send(RequestMessage message, Outcome outcome) throws Exception {
        new ApiRequest(message).execute();
        outcome.await(1);
        return outcome;
    }

    /**
     * Takes name/value pairs in turn: query("offset", 0, "limit", 1) gives {limit=1, offset=0},
     * with keys sorted by TreeMap. An odd count runs past the array.
     */
    private static Map<String, Object> query(Object... pairs) {
        Map<String, Object> query = new TreeMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            query.put((String) pairs[i], pairs[i + 1]);
        }
        return query;
    }

    @Test
    public void callersOwnMessageGetsEntryAndPaging() throws Exception {
        Outcome outcome = new Outcome();
        send(new GameMessage(mContext, outcome).setAction("payment/app/shop").setMethod("GET").setVersion("v1.0")
                .setQueryParameters(query("offset", 0, "limit", 1)), outcome);
        assertEquals("success 0", outcome.calls.get(0));
        assertEquals("Sword", outcome.entry.getJSONArray("shop_items").getJSONObject(0).getString("item_name"));
        // With limit 1 and two items in the shop, more remain.
        assertTrue(outcome.paging.getHasMore());
        assertEquals(1, outcome.paging.getLimit());

        // A missing action, method or version each makes execute throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> new ApiRequest(new GameMessage(mContext, null).setMethod("GET").setVersion("v1.0")).execute());
        assertThrows(IllegalStateException.class, () -> new ApiRequest(new GameMessage(mContext, null).setAction("a").setVersion("v1.0")).execute());
        assertThrows(IllegalStateException.class, () -> new ApiRequest(new GameMessage(mContext, null).setAction("a").setMethod("GET")).execute());
    }

    @Test
    public void shopAndConsumeFromCreateToCommit() throws Exception {
        mServer.setBalance("1001", 250);
        Outcome shop = new Outcome();
        // Offset 1 skips Sword, so the first item returned is Shield.
        ApiRequest.newShop(mContext, 1, 5, shop).execute();
        shop.await(1);
        assertEquals("Shield", shop.entry.getJSONArray("shop_items").getJSONObject(0).getString("item_name"));
        Outcome item = new Outcome();
        ApiRequest.newShopItem(mContext, "s1", item).execute();
        item.await(1);
        assertEquals(100, item.entry.getInt("unit_price"));

        Outcome create = new Outcome();
        ApiRequest.newConsumeCreate(mContext, ApiPostData.newConsumeCreatePostData(new String[] {"s1", "s2"}), create).execute();
        create.await(1);
        String consumeId = create.entry.getString("consume_id");
        // Creation reports the balance as set, 250, before anything is charged.
        assertEquals(250, create.entry.getJSONObject("user").getLong("balance"));
        Outcome commit = new Outcome();
        ApiRequest.newConsumeCommit(mContext, consumeId, ApiPostData.newConsumeCommitPostData("game://paid"), commit).execute();
        commit.await(1);
        // Status 2 is the committed state that the get below reads back.
        assertEquals(2, commit.entry.getInt("status"));
        Outcome get = new Outcome();
        // The test expects the consume get to succeed even with the access token cleared.
        CoreData.put("oauthAccessToken", null);
        ApiRequest.newConsumeGet(mContext, consumeId, get).execute();
        assertEquals("success 0", get.await(1));
        assertEquals(2, get.entry.getInt("status"));
        assertEquals(2, get.entry.getJSONArray("payment_items").length());

        // A null item array and commit with create-style post data are both refused when the
        // request is built.
        assertThrows(IllegalStateException.class, () -> ApiRequest.newConsumeCreate(mContext,
                ApiPostData.newConsumeCreatePostData((JSONArray) null), null));
        assertThrows(IllegalStateException.class, () -> ApiRequest.newConsumeCommit(mContext, consumeId,
                ApiPostData.newConsumeCreatePostData(new String[] {"s1"}), null));
    }

    @Test
    public void requestWithNonAsciiTitle() throws Exception {
        Outcome allow = new Outcome();
        // The request permission is granted first; without it, newRequest is scoped out, as the
        // resolveUrl test shows.
        PermissionApiRequest.newUpdatePermission(mContext, PermissionApiPostData.newPermissionApiPostData(
                Collections.singletonMap("request", "ALLOW")), allow).execute();
        allow.await(1);
        Outcome outcome = new Outcome();
        ApiRequest.newRequest(mContext, ApiPostData.newRequestPostData("冒険への招待", "一緒に遊ぼう",
                ApiPostData.RequestConsts.LIST_TYPE_SPECIFIED, new int[] {7, 9}), outcome).execute();
        assertEquals("success 0", outcome.await(1));
        assertEquals("冒険への招待", outcome.entry.getString("title"));
        // A non-ASCII title comes back unchanged, and the user ids [7, 9] are sent joined as
        // "7,9".
        assertEquals("7,9", outcome.entry.getString("to_user_ids"));
    }

    @Test
    public void getAndUpdatePermission() throws Exception {
        Outcome before = new Outcome();
        PermissionApiRequest.newGetPermission(mContext, "friend_twitter", before).execute();
        before.await(1);
        assertEquals("NONE", before.entry.getString("access"));
        Outcome update = new Outcome();
        JSONObject permission = new JSONObject().put("friend_twitter", "DENY");
        PermissionApiRequest.newUpdatePermission(mContext, PermissionApiPostData.newPermissionApiPostData(permission), update).execute();
        assertEquals("success 0", update.await(1));
        Outcome after = new Outcome();
        PermissionApiRequest.newGetPermission(mContext, "friend_twitter", after).execute();
        after.await(1);
        assertEquals("DENY", after.entry.getString("access"));

        Outcome friend = new Outcome();
        PermissionApiRequest.newGetPermission(mContext, "friend", friend).execute();
        friend.await(1);
        // "friend" is a separate permission, so denying friend_twitter leaves it at NONE.
        assertEquals("NONE", friend.entry.getString("access"));

        // A name the API does not accept, "friends", is refused with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> PermissionApiRequest.newGetPermission(mContext, "friends", null).execute());
    }

    @Test
    public void resolveUrlConfirmsThenResendsOnOkOnly() throws Exception {
        ApiPostData postData = ApiPostData.newRequestPostData("Hi", "Join me", ApiPostData.RequestConsts.LIST_TYPE_ALL, null);
        Outcome cancelled = new Outcome();
        ApiRequest.newRequest(mContext, postData, cancelled).execute();
        // Callbacks come in order: first scoped out with the resolve URL, then the 403 failure,
        // and only then the dialog.
        assertTrue(cancelled.await(1).startsWith("scopedOut " + mServer.getUrl() + "/permission/resolve?key="));
        assertEquals("failure 3 403", cancelled.await(2));
        AlertDialog dialog = awaitDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("canceled", cancelled.await(3));
        // The pause gives time for any resend after Cancel; none may arrive, so the count stays at
        // three.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(3, cancelled.calls.size());
        // Back closes the dialog as Cancel does, and frees the next confirmation.
        Outcome backedOut = new Outcome();
        ApiRequest.newRequest(mContext, postData, backedOut).execute();
        backedOut.await(2);
        awaitDialog().onBackPressed();
        assertEquals("canceled", backedOut.await(3));

        Outcome allowed = new Outcome();
        ApiRequest.newRequest(mContext, postData, allowed).execute();
        String resolveUrl = allowed.await(1).substring("scopedOut ".length());
        ((java.net.HttpURLConnection) new URL(resolveUrl).openConnection()).getResponseCode();
        awaitDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After OK comes "updated", then the resent request's success as the fourth callback.
        assertEquals("updated", allowed.await(3));
        assertEquals("success 0", allowed.await(4));
        assertEquals("Join me", allowed.entry.getString("body"));
    }

    /**
     * Polls at most 500 times, 10 ms apart, for a showing alert. It resets the shadow afterwards
     * so the next call cannot return the same dialog.
     */
    private AlertDialog awaitDialog() throws Exception {
        AlertDialog shown = null;
        for (int i = 0; i < 500 && (shown == null || !shown.isShowing()); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            shown = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertTrue(shown != null && shown.isShowing());
        ShadowAlertDialog.reset();
        return shown;
    }

    @Test
    public void forgedReplySignatureFails() throws Exception {
        mServer.tamperReplies(true);
        Outcome outcome = new Outcome();
        ApiRequest.newShopItem(mContext, "s1", outcome).execute();
        // The HTTP status is 200, yet the reply fails its signature check, which gives
        // ERROR_SIGNATURE_NOT_MATCH.
        assertEquals("failure " + ApiResponse.ERROR_SIGNATURE_NOT_MATCH + " 200", outcome.await(1));
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        // After the pause there is still exactly one callback, so the failure is not followed by
        // another report.
        assertEquals(1, outcome.calls.size());
    }

    @Test
    public void errorCodesFromTheReplysCode() throws Exception {
        Outcome coins = new Outcome();
        ApiRequest.newConsumeCreate(mContext, ApiPostData.newConsumeCreatePostData(new String[] {"s1"}), coins).execute();
        coins.await(1);
        Outcome commit = new Outcome();
        ApiRequest.newConsumeCommit(mContext, coins.entry.getString("consume_id"), ApiPostData.newConsumeCommitPostData("game://paid"), commit).execute();
        // No balance is set in this test, and committing s1 (price 100) is expected to fail with
        // HTTP 402, mapped to ERROR_API_SPEC.
        assertEquals("failure " + ApiResponse.ERROR_API_SPEC + " 402", commit.await(1));
        // the shop's price counts, not the caller's; a price below 0 or a total of 0 is refused
        for (String items : new String[] {"{'shop_item_id':'s1','unit_price':0,'quantity':1}", "{'item_id':'x','unit_price':0,'quantity':1}"}) {
            Outcome cheap = new Outcome();
            ApiRequest.newConsumeCreate(mContext, ApiPostData.newConsumeCreatePostData(new JSONArray("[" + items + "]")), cheap).execute();
            cheap.await(1);
            Outcome paid = new Outcome();
            ApiRequest.newConsumeCommit(mContext, cheap.entry.getString("consume_id"), ApiPostData.newConsumeCommitPostData("game://paid"), paid).execute();
            // The expected line is chosen per case: the earlier commit's line for s1, the
            // ERROR_GENERAL 400 line for x.
            assertEquals(items, items.contains("s1") ? commit.calls.get(0) : "failure " + ApiResponse.ERROR_GENERAL + " 400", paid.await(1));
        }
        Outcome minted = new Outcome();
        // A negative price is refused at create, not at commit.
        ApiRequest.newConsumeCreate(mContext, ApiPostData.newConsumeCreatePostData(new JSONArray("[{'item_id':'x','unit_price':-5,'quantity':1}]")), minted).execute();
        assertEquals("failure " + ApiResponse.ERROR_GENERAL + " 400", minted.await(1));

        // A wrong secret breaks the signature, and the 401 maps to ERROR_PRIMITIVE.
        CoreData.put("oauthAccessTokenSecret", "wrong");
        Outcome badSignature = new Outcome();
        send(new GameMessage(mContext, badSignature).setAction("payment/app/shop").setMethod("GET").setVersion("v1.0"), badSignature);
        assertEquals("failure " + ApiResponse.ERROR_PRIMITIVE + " 401", badSignature.calls.get(0));
        // With no access token this call also gets 401, but the test expects ERROR_GENERAL for it.
        CoreData.put("oauthAccessToken", null);
        Outcome noUser = new Outcome();
        send(new GameMessage(mContext, noUser).setAction("user/me/permission/stream").setMethod("GET").setVersion("v1.0"), noUser);
        assertEquals("failure " + ApiResponse.ERROR_GENERAL + " 401", noUser.calls.get(0));
        Outcome notJson = new Outcome();
        // An unknown version gives a 404 whose body is not JSON, which maps to ERROR_OTHER.
        send(new GameMessage(mContext, notJson).setAction("shop").setMethod("GET").setVersion("v9"), notJson);
        assertEquals("failure " + ApiResponse.ERROR_OTHER + " 404", notJson.calls.get(0));
    }

    @Test
    public void pagingOnlyWithAllThreeFieldsAndMethodNames() throws Exception {
        Outcome partial = new Outcome();
        send(new GameMessage(mContext, partial).setAction("payment/app/shop").setMethod("get").setVersion("v1.0")
                .setQueryParameters(query("limit", 1)), partial);
        assertEquals("success 0", partial.calls.get(0));
        assertNull(partial.paging);
        // query values that need percent-encoding
        Outcome encoded = new Outcome();
        send(new GameMessage(mContext, encoded).setAction("payment/app/shop").setMethod("GET").setVersion("v1.0")
                .setQueryParameters(query("limit", 1, "name", "Sword & Shield")), encoded);
        assertEquals("success 0", encoded.calls.get(0));

        // ApiNetRequest itself refuses the mixed-case method "Get" with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new ApiNetRequest().oauth(OAUTH_TYPE._2LEGGED, "v1.0",
                "payment/app/shop", "Get", null, null, null, true, false, (OnApiNetResponseCallback) null));
    }
}
