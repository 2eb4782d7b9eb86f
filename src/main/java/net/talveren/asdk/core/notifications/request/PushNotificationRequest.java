/*
 * Builds a push notification and posts it as a JSON object to the "/push/@me/@outbox" endpoint
 * through JsonClient's oauth call. The setters store state on the instance: a body string, a
 * recipients JSONArray and a map of extra parameters kept sorted by key. exec copies those
 * parameters and lets a non-empty body and any recipients array replace same-named keys. It
 * requires that both are present, then serializes and sends. The response code, headers and body
 * are logged and handed to an optional listener.
 */
package net.talveren.asdk.core.notifications.request;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;
import net.talveren.asdk.core.util.Url;

import org.apache.http.HeaderIterator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationRequest {

	private static final String TAG = PushNotificationRequest.class.getSimpleName();
	/**
	 * Null until setParams is first called; each call replaces it with a new merged TreeMap rather
	 * than mutating the old one.
	 */
	private Map<String, Object> mParams = null;
	private String mBody = null;
	/**
	 * Stays null until setRecipients gets a non-empty array.
	 */
	private JSONArray mRecipients = null;

	public PushNotificationRequest setBody(String body) {
		mBody = body;
		return this;
	}

	public PushNotificationRequest setRecipients(String[] recipients) {
		// A null or empty array leaves any earlier recipients in place rather than clearing them.
		if (recipients != null && recipients.length > 0) {
			mRecipients = new JSONArray();
			for (String recipient : recipients) {
				mRecipients.put(recipient);
			}
		}
		return this;
	}

	/**
	 * set request parameters.(these parameters overwrite previously set parameters with the same key.)
	 * 
	 * @param params
	 *            request parameters.
	 * @return this request.
	 */
	public PushNotificationRequest setParams(Map<String, Object> params) {
		// A null params map throws NullPointerException in either branch, from entrySet or the
		// TreeMap constructor.
		Map<String, Object> tempParams;
		if (mParams != null) {
			// Merge example: stored {a:1, b:2} plus {b:3} gives {a:1, b:3}.
			tempParams = new TreeMap(mParams);
			for(Map.Entry<String, Object> param : params.entrySet()){
				tempParams.put(param.getKey(), param.getValue());
			}
		} else {
			tempParams = new TreeMap(params);
		}
		mParams = tempParams;
		return this;
	}

	public void exec(final PushNotificationRequestListener listener) {

		// Works on a copy so body and recipients are not written back into mParams; repeated exec
		// calls start from the same stored parameters.
		Map<String, Object> params = null;
		if (mParams != null) {
			params = new TreeMap(mParams);
		} else {
			params = new TreeMap();
		}

		// The body may come from setBody or from a "body" key in the parameters; an empty setBody
		// value counts as missing.
		if (!params.containsKey("body") && TextUtils.isEmpty(mBody)) {
			throw new IllegalStateException("body is not specified");
		}

		if (!params.containsKey("recipients") && mRecipients == null) {
			throw new IllegalStateException("recipients is not specified");
		}

		// A non-empty setBody value overrides any "body" parameter, and likewise set recipients
		// override a "recipients" parameter.
		if (!TextUtils.isEmpty(mBody)) {
			GLog.d(TAG, "set body : " + mBody);
			params.put("body", mBody);
		}
		if (mRecipients != null) {
			GLog.d(TAG, "set recipients : " + mRecipients);
			params.put("recipients", mRecipients);
		}

		JSONObject json = new JSONObject();
		{
			Iterator<Entry<String, Object>> it = params.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, Object> param = it.next();
				try {
					// An entry JSONObject rejects is logged and dropped, and the request is still
					// sent without it.
					json.put(param.getKey(), param.getValue());
				} catch (JSONException e) {
					GLog.printStackTrace(TAG, e);
				}
			}
		}

		String postData = json.toString();
		GLog.d(TAG, "postData : " + postData);
		JsonClient client = new JsonClient();
		client.oauth(Url.getApiEndpointWithAction("/push/@me/@outbox"), "POST", null, postData, false, new OnResponseCallbackInternal<String>() {
			@Override
			public void onSuccess(int responseCode, HeaderIterator headers, String response) {
				GLog.d(TAG, "responseCode : " + responseCode);
				GLog.d(TAG, "headers : " + headers);
				GLog.d(TAG, "response : " + response);

				// The listener is optional; with null the outcome is only logged.
				if (listener != null) {
					listener.onSuccess(responseCode, headers, response);
				}
			}

			@Override
			public void onFailure(int responseCode, HeaderIterator headers, String response) {
				GLog.d(TAG, "responseCode : " + responseCode);
				GLog.d(TAG, "headers : " + headers);
				GLog.d(TAG, "response : " + response);

				if (listener != null) {
					listener.onFailure(responseCode, headers, response);
				}
			}
		});
	}

	/**
	 * Receives the raw status code, headers and response text, unparsed.
	 */
	public interface PushNotificationRequestListener {
		public void onSuccess(int responseCode, HeaderIterator headers, String response);

		public void onFailure(int responseCode, HeaderIterator headers, String response);
	}
}
