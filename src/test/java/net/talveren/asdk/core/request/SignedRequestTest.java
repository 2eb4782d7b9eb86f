/*
 * Robolectric tests of the request layer's OAuth signing, run against a local PlatformServer whose
 * /echo endpoint returns the decoded parameters and the user a request was signed as. They cover
 * two-legged and three-legged signing, a form body and query taking part in the signature, a body
 * hash supplied by the caller, and on which thread and when callbacks arrive for synchronous and
 * asynchronous calls. Outcome captures each result, which is read either as soon as a synchronous
 * call returns or after an asynchronous call's loopers have been drained.
 */
package net.talveren.asdk.core.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HeaderIterator;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import net.talveren.asdk.TestPlatform;
import net.talveren.asdk.Wait;
import net.talveren.asdk.api.OnResponseCallback;
import net.talveren.asdk.api.Request;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.util.Url;
import net.talveren.asdk.stub.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class SignedRequestTest {
    private PlatformServer mServer;

    /** Records each outcome as "ok|fail code body" with the thread it came on. */
    static class Outcome implements OnResponseCallbackInternal<String>, OnResponseCallback<String> {
        /**
         * Synchronized because callbacks can come from another thread; tests read results.get(0),
         * so only the first outcome is checked.
         */
        final List<String> results = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Thread of the latest callback, compared against the main looper's thread.
         */
        Thread thread;

        public void onSuccess(int code, HeaderIterator headers, String response) {
            results.add("ok " + code + " " + response);
            thread = Thread.currentThread();
        }

        public void onFailure(int code, HeaderIterator headers, String response) {
            results.add("fail " + code + " " + response);
            thread = Thread.currentThread();
        }

        JSONObject json() throws Exception {
            // Splitting "ok 200 {...}" into at most three parts keeps any spaces inside the JSON
            // in the third part, which is then parsed.
            return new JSONObject(results.get(0).split(" ", 3)[2]);
        }
    }

    @Before
    public void setUp() throws Exception {
        mServer = TestPlatform.start();
        Wait.forPlatformThread();
        // With no access token stored, the first request below is signed two-legged.
        CoreData.put("oauthAccessToken", null);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void twoLeggedThenThreeLeggedWithTheUsersToken() throws Exception {
        Outcome twoLegged = new Outcome();
        // The true flag makes the call synchronous, so the result is ready on return; the echoed q
        // shows that "+" was decoded to a space.
        new JsonClient().oauth2(mServer.getUrl() + "/echo?q=a+b&q2=c", "GET", null, true, twoLegged);
        assertEquals("a b", twoLegged.json().getJSONObject("params").getString("q"));
        assertTrue(twoLegged.json().isNull("user"));

        TestPlatform.putToken(mServer, "1001");
        Outcome threeLegged = new Outcome();
        // With 1001's token stored, oauth signs three-legged; the lowercase method name is still
        // accepted.
        new JsonClient().oauth(mServer.getUrl() + "/echo", "post", null, "{\"a\":1}", true, threeLegged);
        assertEquals("1001", threeLegged.json().getString("user"));

        // A wrong token secret makes the signature fail to verify, giving 401.
        CoreData.put("oauthAccessTokenSecret", "wrong");
        Outcome badSecret = new Outcome();
        new JsonClient().oauth(mServer.getUrl() + "/echo", "GET", null, true, badSecret);
        assertTrue(badSecret.results.get(0), badSecret.results.get(0).startsWith("fail 401"));
    }

    @Test
    public void formBodyQueryAndCallersBodyHashAreSigned() throws Exception {
        Outcome form = new Outcome();
        // Request.oauth with false runs asynchronously, so the platform thread and then the main
        // looper are run before the result is read.
        new Request().oauth(mServer.getUrl() + "/echo?x=%7E1", "POST",
                new UrlEncodedFormEntity(List.of(new BasicNameValuePair("name", "ä &=")), "UTF-8"), null, false, form);
        Wait.forPlatformThread();
        ShadowLooper.idleMainLooper();
        assertEquals("ä &=", form.json().getJSONObject("params").getString("name"));
        // Both the form field, with non-ASCII and reserved characters, and the percent-encoded
        // query value come back decoded, so the server verified the request with them included.
        assertEquals("~1", form.json().getJSONObject("params").getString("x"));

        String body = "{\"title\":\"x\"}";
        Map<String, String> headers = new TreeMap<String, String>();
        // The hash is SHA-1 of the UTF-8 body, Base64-encoded and then URL-encoded for the header.
        headers.put("Authorization", "OAuth oauth_body_hash=\"" + java.net.URLEncoder.encode(java.util.Base64.getEncoder()
                .encodeToString(java.security.MessageDigest.getInstance("SHA-1").digest(body.getBytes("UTF-8"))), "UTF-8") + "\"");
        Outcome hashed = new Outcome();
        new JsonClient().oauth2(mServer.getUrl() + "/echo", "POST", headers, body, true, hashed);
        assertTrue(hashed.results.get(0), hashed.results.get(0).startsWith("ok 200"));
        Outcome tampered = new Outcome();
        // Same header, different body: the client keeps the given hash rather than computing a new
        // one, so the server rejects the mismatch with 401.
        new JsonClient().oauth2(mServer.getUrl() + "/echo", "POST", headers, "{}", true, tampered);
        assertTrue(tampered.results.get(0).startsWith("fail 401"));
    }

    @Test
    public void asyncCallsBackOnTheMainThreadSyncBeforeReturning() throws Exception {
        Outcome async = new Outcome();
        new JsonClient().http(Url.getApiEndpointWithAction("/nothing"), "GET", null, false, async);
        Wait.forPlatformThread();
        // Even after the platform thread finishes, the result still waits in the main looper's
        // queue.
        assertTrue(async.results.isEmpty());
        ShadowLooper.idleMainLooper();
        assertTrue(async.results.get(0), async.results.get(0).startsWith("fail 404"));
        assertSame(Looper.getMainLooper().getThread(), async.thread);

        Outcome sync = new Outcome();
        // A connection that cannot be made is reported synchronously as status 0.
        new JsonClient().http("http://127.0.0.1:1/", "GET", null, true, sync);
        assertTrue(sync.results.get(0).startsWith("fail 0"));
    }
}
