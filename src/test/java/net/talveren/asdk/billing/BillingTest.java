/*
 * Tests billing parts against a test platform server with user 1001 signed in. It covers
 * BillingResource's download of wallet files into its cache directory, the retry of a failing
 * wallet index, UserStatus requests, and CallerInfo's reading of intent extras. Listeners record
 * strings in mCalls, and await polls for a given count while idling the main looper. tearDown
 * stops the server, clears the token and resets BillingResource's singleton by reflection, so that
 * the next load() builds a new instance.
 */
package net.talveren.asdk.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HeaderIterator;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import net.talveren.asdk.TestPlatform;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.stub.PlatformServer;

/** The wallet's resources, the user status and the caller's extras, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private PlatformServer mServer;
    /**
     * Synchronized because listeners may add entries off the test thread while await reads the
     * size.
     */
    private final List<String> mCalls = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        Map<String, Object> options = new TreeMap<String, Object>();
        // Options are given as strings: a retry every 20 ms, and at most 3 index requests in all,
        // which aFailingIndexIsRetriedUpToItsCount counts.
        options.put("depositPrefetchRetryInterval", "20");
        options.put("depositPrefetchRetryMaxCount", "3");
        mServer = TestPlatform.start(options);
        TestPlatform.signIn(mServer, "1001");
        BillingUrl.initialize();
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
        TestPlatform.clearToken();
        // Clears the cached instance so the next initialize builds one for the new server, not one
        // bound to the stopped server.
        java.lang.reflect.Field instance = BillingResource.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Waits, bounded, until n calls were recorded. */
    private void await(int n) throws Exception {
        // At most 300 rounds of 10 ms, about three seconds; it returns quietly on timeout, and the
        // callers' assertions report the failure.
        for (int i = 0; i < 300 && mCalls.size() < n; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    /** BillingResource's cache directory, fixed when the class is loaded by the first test. */
    static File cacheDir() throws Exception {
        // CACHE_DIR is private and static, so it is read by reflection; DepositTest uses this too.
        java.lang.reflect.Field dir = BillingResource.class.getDeclaredField("CACHE_DIR");
        dir.setAccessible(true);
        return (File) dir.get(null);
    }

    /** Starts the resources' download with a listener that records onComplete. */
    private BillingResource load() {
        BillingResource.initialize();
        BillingResource resource = BillingResource.getInstance();
        resource.addResourceDownloadListener(new BillingResource.ResourceDownloadListener() {
            public void onComplete() {
                mCalls.add("complete");
            }
        });
        return resource;
    }

    @Test
    public void resourcesLandInTheCacheDirectory() throws Exception {
        BillingResource resource = load();
        File cache = cacheDir();
        await(1);
        assertEquals("[complete]", mCalls.toString());
        assertTrue(resource.isReady());
        // The downloaded product list is stored under its own name in the cache directory.
        assertTrue(new File(cache, "products.json").exists());
        assertEquals("<html><body><h1>Coin history</h1></body></html>\n", resource.getHistoryData());
    }

    @Test
    public void aFileNameOutsideTheCacheDirectoryIsRefused() throws Exception {
        // A resource whose name climbs out of the cache directory.
        mServer.putWalletResource("../escape.html", "<html>outside</html>");
        BillingResource resource = load();
        await(1);
        // No call arrives, so await runs to its bound; the extra wait gives any late completion
        // time to show up.
        Thread.sleep(200);
        assertEquals("[]", mCalls.toString());
        assertFalse(resource.isReady());
        // ../escape.html would resolve to the cache directory's parent, so that is where a written
        // file would appear.
        assertFalse(new File(cacheDir().getParentFile(), "escape.html").exists());
    }

    @Test
    public void aFailingIndexIsRetriedUpToItsCount() throws Exception {
        // With two failures the third request succeeds, which is still within the limit of three.
        mServer.failWalletIndex(2);
        load();
        await(1);
        assertEquals("[complete]", mCalls.toString());
        assertEquals(3, mServer.getWalletIndexRequests());

        // A second setUp gives a fresh server, a reset request count and a new instance for the
        // case with more failures.
        tearDown();
        setUp();
        mCalls.clear();
        // Five failures outlast the three allowed requests, so the count stops at 3 and onComplete
        // never comes.
        mServer.failWalletIndex(5);
        load();
        Thread.sleep(300);
        assertEquals("[]", mCalls.toString());
        assertEquals(3, mServer.getWalletIndexRequests());
    }

    @Test
    public void userStatusAnswersForTheSignedInUser() throws Exception {
        // A one-element array so the anonymous listener can hand back the result.
        final UserStatus[] status = new UserStatus[1];
        UserStatus.UserStatusListener listener = new UserStatus.UserStatusListener() {
            public void onSuccess(UserStatus result) {
                status[0] = result;
                mCalls.add("success");
            }

            public void onFailure(int responseCode, HeaderIterator headers, String response) {
                mCalls.add("failure " + responseCode);
            }
        };
        UserStatus.requestUserStatus("coin100", listener);
        await(1);
        assertEquals(1001, status[0].getUserId());
        assertEquals(0, status[0].getUserStatus());
        // Status 0 comes without a title.
        assertNull(status[0].getTitle());

        // The server now gives user 1001 status 1, which carries the title checked below.
        mServer.setUserStatus("1001", 1);
        UserStatus.requestUserStatus("coin100", listener);
        await(2);
        assertEquals(1, status[0].getUserStatus());
        assertEquals("Under age", status[0].getTitle());

        // A wrong token secret makes the server refuse the request, so the listener's onFailure
        // sees 401.
        CoreData.put("oauthAccessTokenSecret", "wrong");
        UserStatus.requestUserStatus("coin100", listener);
        await(3);
        assertEquals("[success, success, failure 401]", mCalls.toString());
    }

    @Test
    public void callerInfoReadsTheExtras() throws Exception {
        Intent intent = new Intent().putExtra(CallerInfo.KEY_USER_ID, "1001").putExtra(CallerInfo.KEY_APP_ID, "15265")
                .putExtra(CallerInfo.KEY_CONSUME_COIN, 300L);
        assertTrue(CallerInfo.initialize(intent));
        assertEquals(300L, CallerInfo.getConsumeCoin());
        // The developer payload is built from the user id and app id extras.
        assertEquals("user_id=1001,app_id=15265", CallerInfo.getDeveloperPayload());
        assertFalse(CallerInfo.isValidUserId());
        // With only a user id among the extras, initialize returns false.
        assertFalse(CallerInfo.initialize(new Intent().putExtra(CallerInfo.KEY_USER_ID, "1001")));
    }
}
