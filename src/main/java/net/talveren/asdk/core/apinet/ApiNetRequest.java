/*
 * Sends signed requests to the API endpoint and checks the signature on successful responses. The
 * second oauth overload builds the URL from version and action, resolves the method, appends query
 * parameters, adds an OAuth body hash to the Authorization header and hands the request to
 * JsonClient. It records the method and full URL in mMethod and mUrl. The first overload wraps it:
 * on success it rebuilds an HMAC-SHA1 signature from those fields, the response's nonce and
 * timestamp and a hash of the response body, and parses the JSON result only when it matches the
 * signature the server sent. Because calcSignature reads the state left by the last call, an
 * instance serves one request at a time.
 */
package net.talveren.asdk.core.apinet;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.api.request.ApiResponse;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.apinet.InternalRequestMessage.OAUTH_TYPE;
import net.iharder.Base64;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;
import net.talveren.asdk.core.request.RequestUtil;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.util.Url;
import oauth.signpost.OAuth;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiNetRequest {
	@SuppressWarnings("unused")
	private static final String TAG = ApiNetRequest.class.getSimpleName();
    /**
     * Read once when the instance is built; it decides whether raw responses and failures are
     * logged at verbose level.
     */
    boolean isDebug = Core.getInstance().debugging();
    
    /**
     * Internal method codes; mMethod holds one of them and getMethod turns it back into the
     * upper-case name used in the signature base string.
     */
    private static final int METHOD_GET = 0;
    private static final int METHOD_POST = 1;
    private static final int METHOD_PUT = 2;
    private static final int METHOD_DELETE = 3;
    private int mMethod;
    private String mUrl;
    /**
     * Response headers keyed by exact name, filled by either callback of the first oauth overload
     * before the signature check or the failure report reads them.
     */
    private Map<String, String> mResponseHeaders;
    
    /**
     * Algorithm name for javax.crypto, while SIGNATURE_METHOD is the OAuth spelling placed among
     * the signed parameters.
     */
    private static final String MAC_NAME = "HmacSHA1";
    private static final String SIGNATURE_VERSION = "1.0";
    private static final String SIGNATURE_METHOD = "HMAC-SHA1";
    /**
     * Lookup is exact: only all-upper or all-lower names are keys, so "Get" yields null and the
     * second oauth overload turns that into IllegalArgumentException. The serialVersionUID exists
     * because the double-brace initializer makes an anonymous subclass of the serializable
     * TreeMap.
     */
    private static final Map<String, Integer> METHOD_CODES = new TreeMap<String, Integer>(){
		private static final long serialVersionUID = 1L;
		{
			put("GET",		Integer.valueOf(METHOD_GET));
			put("POST",		Integer.valueOf(METHOD_POST));
			put("PUT",		Integer.valueOf(METHOD_PUT));
			put("DELETE",	Integer.valueOf(METHOD_DELETE));
			put("get",		Integer.valueOf(METHOD_GET));
			put("post",		Integer.valueOf(METHOD_POST));
			put("put",		Integer.valueOf(METHOD_PUT));
			put("delete",	Integer.valueOf(METHOD_DELETE));
		}	
    };
    
    public ApiNetRequest(){
    	super();
    }
      
	/**
	 * Issues the request and turns its raw result into listener calls: a verified body goes to
	 * onSuccess with result, entry and paging, and anything else goes to onFailure with an error
	 * class.
	 */
	public void oauth(OAUTH_TYPE oauthType, String version,
			String action, String method, Map<String, Object> queryParameters,
			String postData, Map<String, String> headers, boolean sync,
			boolean isSecure, final OnApiNetResponseCallback listener) {

		oauth(oauthType, version, action, method, queryParameters, postData, headers, 
				sync, isSecure,
				new OnResponseCallbackInternal<String>() {
				@Override
				public void onSuccess(int responseCode,
						HeaderIterator headers, String response) {
					mResponseHeaders = generateMapHeaders(headers);

					try {
						// Runs before any parsing, so an unverified body never reaches onSuccess;
						// false also covers a missing signature header or a signature that could
						// not be computed.
						boolean validSignature = validateSignature(oauthType, mResponseHeaders, response);
						if (!validSignature) {
							if (listener != null) {
								listener.onFailure(ApiResponse.ERROR_SIGNATURE_NOT_MATCH, responseCode, mResponseHeaders, response);
							}
							return;
						}
						JSONObject responseJson = new JSONObject(response);
						
						// Only the exact string OK maps to RESULT_OK; a missing or different
						// result stays RESULT_NG.
						String resultString = responseJson.optString("result");
						int result = ApiResponse.RESULT_NG;
						if (!TextUtils.isEmpty(resultString) && resultString.equals("OK")) {
							result = ApiResponse.RESULT_OK;
						}
						
						// Null when the body has no entry object; it is passed on as is.
						JSONObject entry = responseJson.optJSONObject("entry");
						
						ApiResponse.Paging paging = null;
						// Paging is built only when all three keys are present; if any has the
						// wrong type, the getter throws and the catch below reports ERROR_OTHER.
						if (responseJson.has("has_more")&&responseJson.has("limit")&&responseJson.has("offset")) {
							paging = new ApiResponse().getPagingInstance();
							paging.has_more = responseJson.getBoolean("has_more");
							paging.limit = responseJson.getInt("limit");
							paging.offset = responseJson.getInt("offset");
						}
						
						if (listener != null) {
							// The scope notice is sent first, and onSuccess still follows it.
							if (responseJson != null && responseJson.has("resolve_url")) {
								String resolveUrl = responseJson.getString("resolve_url");
								listener.onPermissionScopedOut(resolveUrl);
							}
							
							listener.onSuccess(result, entry, paging, response);
						}
					} catch (Exception e) {
						// Malformed JSON or a wrongly typed paging value ends here, after the
						// signature already matched.
						GLog.printStackTrace(TAG, e);
			    		if (listener != null) {					
			    			listener.onFailure(ApiResponse.ERROR_OTHER, responseCode, mResponseHeaders, response);
						}
					}

				}

				@Override
				public void onFailure(int responseCode, HeaderIterator headers, String response) {			
					mResponseHeaders = generateMapHeaders(headers);
					int error = ApiResponse.ERROR_OTHER;
					try {
						JSONObject responseJson = new JSONObject(response);

						if (listener != null) {
							if (responseJson != null && responseJson.has("resolve_url")) {
								String resolveUrl = responseJson.getString("resolve_url");
								listener.onPermissionScopedOut(resolveUrl);
							}
						}

						// Classifies the server's code: 20500 gives ERROR_API_SPEC, 10404
						// ERROR_GENERAL, 403 ERROR_PRIMITIVE, and 0 or a negative value
						// ERROR_OTHER. A body without a code throws and leaves ERROR_OTHER.
						int code = responseJson.getInt("code");
						if (code > 20000) {
							error = ApiResponse.ERROR_API_SPEC;
						} else if (code > 10000) {
							error = ApiResponse.ERROR_GENERAL;
						} else if (code > 0) {
							error = ApiResponse.ERROR_PRIMITIVE;
						} else {
							error = ApiResponse.ERROR_OTHER;
						}	
					} catch (JSONException e) {
						GLog.printStackTrace(TAG, e);
					} catch (NullPointerException e) {
						GLog.printStackTrace(TAG, e);
					}
									
					// Reached on every failure, including when the body could not be parsed at
					// all.
					if (listener != null) {
						listener.onFailure(error, responseCode, mResponseHeaders, response);
					}
				}
			});
	}

	/**
	 * Builds and sends the request and passes results to listener unchanged, as status code,
	 * header iterator and body. A method name missing from METHOD_CODES throws
	 * IllegalArgumentException before anything is sent.
	 */
	@SuppressWarnings("serial")
	public void oauth(final OAUTH_TYPE oauthType, String version,
			String in_action, String method, Map<String, Object> queryParameters,
			String postData, Map<String, String> headers, boolean sync,
			boolean isSecure, final OnResponseCallbackInternal<String> listener) {

		// For example, version v1 and action people give v1/people, which the Url helper turns
		// into the full endpoint.
		final String action = version + "/" + in_action;

		int imethod;
		try{
			// A failed lookup returns null, and unboxing it throws; the catch below converts that.
			imethod = METHOD_CODES.get(method).intValue();
		}
		catch(Exception e){
			throw new IllegalArgumentException();
		}

		String url;
		// The chosen endpoint base becomes part of mUrl and so of the signed URL.
		if (isSecure) {
			url = Url.getGreeSecureApiEndpointWithAction(action);
		} else {
			url = Url.getGreeApiEndpointWithAction(action);
		}

		// Stored before sending because calcSignature reads it when the response is checked.
		mMethod = imethod;

		// METHOD_CODES maps only to the four constants, so the default branch is a guard.
		switch (imethod) {
		default:
			throw new InvalidParameterException("Invalid method " + imethod);
		case METHOD_GET:
		case METHOD_DELETE:
			if (queryParameters!=null && !queryParameters.isEmpty()) {
				// Query parameters go into the URL for every method, and appendQueryParams later
				// reads them back from mUrl for the signature.
				url += "?" + RequestUtil.toQueryString(queryParameters);
			}
			GLog.d(TAG, "Query string:" + url);
			// A null map is replaced by a fresh one; a caller's map is changed in place by
			// addBodyHash.
			if (headers == null) {
				headers = new TreeMap<String, String>();
			}

			// GET and DELETE send no body, so the hash covers the empty string.
			addBodyHash(headers, "");

			// Logs the raw result in debug mode and passes it through unchanged.
			OnResponseCallbackInternal<String> getCallback = new OnResponseCallbackInternal<String>(){
				@Override
				public void onSuccess(int responseCode,
						HeaderIterator headers, String response) {
					if (isDebug){
						GLog.v(TAG, "Response:" + response);
					}
					if (listener != null) {
						listener.onSuccess(responseCode, headers, response);
					}
				}
				
				@Override
				public void onFailure(int responseCode,
						HeaderIterator headers, String response) {
					if (isDebug){
						GLog.v(TAG, "ResponseCode:" + responseCode + " Response:" + response);
					}
					if (listener != null) {
						listener.onFailure(responseCode, headers, response);
					}
				}
			};
			// The full URL, query included, is kept for the signature check.
			mUrl = url;

			// Three-legged requests go through JsonClient.oauth and two-legged ones through
			// oauth2; POST and PUT below split the same way.
			if (oauthType == InternalRequestMessage.OAUTH_TYPE._3LEGGED) 
			{
				new JsonClient().oauth(url, method, headers, sync, getCallback);		
			} else {
				new JsonClient().oauth2(url, method, headers, sync, getCallback);
			}			
			break;

		case METHOD_POST:
		case METHOD_PUT:
			if (queryParameters!=null && !queryParameters.isEmpty()) {
				url += "?" + RequestUtil.toQueryString(queryParameters);
			}
			GLog.d(TAG, "Json body:" + postData);
			if (headers == null) {
				headers = new TreeMap<String, String>();
			}
			// The hash covers postData exactly as it is sent in the body.
			addBodyHash(headers, postData);

			OnResponseCallbackInternal<String> postCallback = new OnResponseCallbackInternal<String>(){
				@Override
				public void onSuccess(int responseCode,
						HeaderIterator headers, String response) {
					if (isDebug){
						GLog.v(TAG, "Response:" + response);
					}
					if (listener != null) {
						listener.onSuccess(responseCode, headers, response);
					}
				}

				@Override
				public void onFailure(int responseCode,
						HeaderIterator headers, String response) {			
					if (isDebug){
						GLog.v(TAG, "ResponseCode:" + responseCode + " Response:" + response);
					}
					if (listener != null) {
						listener.onFailure(responseCode, headers, response);
					}
				}};
				mUrl = url;
				if (oauthType == InternalRequestMessage.OAUTH_TYPE._3LEGGED) {
					new JsonClient().oauth(url, method, headers, postData, sync, postCallback);
				} else {
					new JsonClient().oauth2(url, method, headers, postData, sync, postCallback);
				}
				break;
		}
	}

	/**
	 * Adds oauth_body_hash to the Authorization header in place. With no header, it creates one
	 * starting with "OAuth ". An existing OAuth value gets ", oauth_body_hash=..." appended. A
	 * value using another scheme, or a hashing error, leaves the map unchanged.
	 */
	private void addBodyHash(final Map<String, String> headers, final String requestBody){
		if(headers==null){
			GLog.e(TAG, "header should not be null.");
			return;
		}

		String httpAuthorizationHeaderKey = "Authorization";
		String authorizeHeaderValue = "OAuth ";

		if(headers.containsKey(httpAuthorizationHeaderKey)){
			final String originalValue = headers.get(httpAuthorizationHeaderKey);
			if(!originalValue.startsWith(authorizeHeaderValue)){
				GLog.e(TAG, "Authorization header should start with OAuth .");
				return;
			}
			// For example, OAuth realm="x" becomes OAuth realm="x", oauth_body_hash="...".
			authorizeHeaderValue = originalValue + ", ";
		}

		try {
			final String body_hash = calcOauthBodyHash(requestBody);
			// The Base64 hash can contain +, / and =, which percentEncode escapes inside the
			// quoted value.
			authorizeHeaderValue += "oauth_body_hash=\"" + OAuth.percentEncode(body_hash) + "\"";
		} catch (NoSuchAlgorithmException e) {
			GLog.printStackTrace(TAG, e);
			return;
		} catch (UnsupportedEncodingException e) {
			GLog.printStackTrace(TAG, e);
			return;
		}

		headers.put(httpAuthorizationHeaderKey, authorizeHeaderValue);
	}
	
	/**
	 * Recomputes the signature over the response body's hash and compares it with the one in the
	 * response header. Any failure in hashing, computing or decoding returns false.
	 */
	private boolean validateSignature(OAUTH_TYPE oauthType, Map<String, String> headers, String response) {
		String bodyHash;
		try {
			bodyHash = calcOauthBodyHash(response);
		} catch (NoSuchAlgorithmException e) {
			GLog.printStackTrace(TAG, e);
			return false;
		} catch (UnsupportedEncodingException e) {
			GLog.printStackTrace(TAG, e);
			return false;
		}
		
		String calcSignature = calcSignature(oauthType, headers, bodyHash);
		if (TextUtils.isEmpty(calcSignature)) {
			GLog.e(TAG, "calcurated signature is empty");
			return false;
		} else {
			GLog.d(TAG, "calcSignature = " + calcSignature);
		}
		
		String responseSignature = getSignature(headers);
		if (TextUtils.isEmpty(responseSignature)) {
			GLog.e(TAG, "signature of response is empty");
			return false;
		} else {
			GLog.d(TAG, "responseSignature = " + responseSignature);
		}
		
		try {
			// The header carries the signature percent-encoded, so it is decoded before the exact
			// comparison with the Base64 result.
			responseSignature = URLDecoder.decode(responseSignature, "UTF-8");
			if (calcSignature.equals(responseSignature)) {
				return true;
			}
		} catch (UnsupportedEncodingException e) {
			GLog.printStackTrace(TAG, e);
		}
		GLog.e(TAG, "signatures are not matched");
		return false;

	}

	
	
	/**
	 * Returns the oauth_signature value from the response authorization header, or null when the
	 * map, the header or the field is missing or empty.
	 */
	private String getSignature(Map<String, String> headers) {
		if (headers == null) {
			GLog.d(TAG, "header signature : " + null);
			return null;
		}

		String xGREEAuthorization = headers.get("X-GREE-Authorization");
		
		if (TextUtils.isEmpty(xGREEAuthorization)) {
			GLog.d(TAG, "header xGREEAuthorization : " + null);
			return null;
		}
		
		String oauthSignature = getValueOfXGREEAuthorization("oauth_signature", xGREEAuthorization);
		
		if (TextUtils.isEmpty(oauthSignature)) {
			GLog.d(TAG, "header oauthSignature : " + null);
			return null;
		}
		
		GLog.d(TAG, "header signature : " + oauthSignature);

		return oauthSignature;
	}

	/**
	 * Header names keep their case and a repeated name keeps the last value seen; a null iterator
	 * gives an empty map.
	 */
	private Map<String, String> generateMapHeaders(HeaderIterator headers) {
		Map<String, String> mapHeaders = new TreeMap<String, String>();
		if (headers != null) {
			Header header;	
			while (headers.hasNext()) {
				header = headers.nextHeader();
				mapHeaders.put(header.getName(), header.getValue());
			}
		}
		return mapHeaders;
	}				
   
	/**
	 * Splits the header on commas and returns the first pair whose text starts with key=, with
	 * quotes removed. For k1="a",k2="b" and key k2 it returns b. A value containing '=' splits
	 * into more than two parts and gives null, as does a missing key.
	 */
	private String getValueOfXGREEAuthorization(String key, String xGREEAuthorization) {
		String value = null;
		
		if (TextUtils.isEmpty(key) || TextUtils.isEmpty(xGREEAuthorization)) {
			return value;
		}
		
		String[] authValues = xGREEAuthorization.split(",");
		for (String authValue : authValues) {
			if (authValue.startsWith(key + "=")) {				
					String[] tempValue = authValue.split("=");					
					if (tempValue != null && tempValue.length == 2) {
						value = tempValue[1].replace("\"", "").replace(",", "");
					}
					// Stops at the first matching pair even when that pair yields no value.
					break;
			}
		}
		
		return value;
	}
	
	/**
	 * Maps mMethod back to a name; the unset field value 0 gives GET.
	 */
	private String getMethod() {
      String httpMethod;
      switch (mMethod) {
          case METHOD_POST:
              httpMethod = "POST";
              break;
          case METHOD_PUT:
              httpMethod = "PUT";
              break;
          case METHOD_DELETE:
              httpMethod = "DELETE";
              break;
          case METHOD_GET:
          default:
              httpMethod = "GET";
              break;
      }
      return httpMethod;
	}

	/**
	 * Computes the Base64 HMAC-SHA1 signature expected for this response. Returns null when the
	 * header lacks a nonce or timestamp, or when a step throws.
	 */
	private String calcSignature(OAUTH_TYPE oauthType, final Map<String, String> headers, String bodyHash) {
		String signature = null;

		String consumerKey = CoreData.get("consumerKey");
		String oauthToken = Authorizer.getOAuthAccessToken();
		String consumerKeySecret = CoreData.get("consumerSecret");
		String oauthTokenSecret = Authorizer.getOAuthAccessTokenSecret();

		try {
			// The key is the encoded consumer secret plus an ampersand, followed by the encoded
			// token secret only for three-legged calls, so a two-legged key ends in the ampersand.
			String keyString = OAuth.percentEncode(consumerKeySecret) + "&";
			if (oauthType == InternalRequestMessage.OAUTH_TYPE._3LEGGED) {
				keyString += OAuth.percentEncode(oauthTokenSecret);
			}
			byte[] keyBytes = keyString.getBytes("UTF-8");
			SecretKey key = new SecretKeySpec(keyBytes, MAC_NAME);
			Mac mac = Mac.getInstance(MAC_NAME);
			mac.init(key);

			String method = getMethod();
			String normalizedUrl = normalizeRequestUrl(mUrl);

			String xGREEAuthorization = headers.get("X-GREE-Authorization");
			if (TextUtils.isEmpty(xGREEAuthorization)) {
				GLog.d(TAG, "header xGREEAuthorization : " + null);
				return signature;
			}
			
			// Nonce and timestamp come from the response header, not from the request, because the
			// response is what was signed.
			String oauthNonce = getValueOfXGREEAuthorization("oauth_nonce", xGREEAuthorization);
			if (TextUtils.isEmpty(oauthNonce)) {
				GLog.d(TAG, "header oauthNonce : " + null);
				return signature;
			}

			String oauthTimestamp = getValueOfXGREEAuthorization("oauth_timestamp", xGREEAuthorization);
			if (TextUtils.isEmpty(oauthTimestamp)) {
				GLog.d(TAG, "header oauthTimestamp : " + null);
				return signature;
			}			

			TreeMap<String, String> map = new TreeMap<String, String>();
			// Query parameters of the request URL join the signed parameters.
			appendQueryParams(mUrl, map);

			// Values are percent-encoded here, and the joined string is encoded again below, as
			// the OAuth base string requires.
			map.put("oauth_body_hash", OAuth.percentEncode(bodyHash));
			map.put("oauth_consumer_key",	OAuth.percentEncode(consumerKey));
			map.put("oauth_nonce", 			OAuth.percentEncode(oauthNonce));
			map.put("oauth_signature_method",OAuth.percentEncode(SIGNATURE_METHOD));
			map.put("oauth_timestamp",		OAuth.percentEncode(oauthTimestamp));
			map.put("oauth_version", 		OAuth.percentEncode(SIGNATURE_VERSION));
			if (oauthType == InternalRequestMessage.OAUTH_TYPE._3LEGGED) 
			{
				map.put("oauth_token", OAuth.percentEncode(oauthToken));
			}
			
			StringBuilder normalizedParamsBuilder = new StringBuilder();

			// Names come out in natural String order, so a=1 comes before oauth_body_hash=....
			SortedSet<String> keys = new TreeSet<String>(map.keySet());
			for (String name : keys) {
				String value = map.get(name);

				normalizedParamsBuilder.append(name).append('=').append(value).append('&');
			}

			// Drops the trailing ampersand the loop leaves: a=1&b=2& becomes a=1&b=2.
			String normalizedParams =  normalizedParamsBuilder.toString().replaceFirst("&$", "");

			StringBuilder sb = new StringBuilder();
			// The base string is the method, the encoded normalized URL and the encoded parameter
			// string joined by '&', as in GET&url&params.
			sb.append(method)
			.append('&').append(OAuth.percentEncode(normalizedUrl))
			.append('&').append(OAuth.percentEncode(normalizedParams));
			String signatureBaseString = sb.toString();
			GLog.d(TAG, "Signature base string : " + signatureBaseString);

			byte[] text = signatureBaseString.getBytes("UTF-8");
			signature = Base64.encodeBytes(mac.doFinal(text)).trim();
		} catch (URISyntaxException e) {
			GLog.printStackTrace(TAG, e);
		} catch (UnsupportedEncodingException e) {
			GLog.printStackTrace(TAG, e);
		} catch (NoSuchAlgorithmException e) {
			GLog.printStackTrace(TAG, e);
		}catch (InvalidKeyException e) {
			GLog.printStackTrace(TAG, e);
		}
		
		return signature;
	}
	

	/**
	 * Adds each name=value pair of the URL's query, decoded and then re-encoded into the form the
	 * base string needs. A URL without '?' adds nothing, and a repeated name keeps its last value.
	 */
	private void appendQueryParams(String url, Map<String, String> map) {
		int q = url.indexOf('?');
		if (q < 0) {
			return;
		}
		for (String nvp : url.substring(q + 1).split("\\&")) {
			String name;
			String value = null;
			int equals = nvp.indexOf('=');
			if (equals < 0) {
				name = OAuth.percentDecode(nvp);
			} else {
				name = OAuth.percentDecode(nvp.substring(0, equals));
				value = OAuth.percentDecode(nvp.substring(equals + 1));
			}
			// The base string takes each name and value percent-encoded; a missing value is empty.
			map.put(OAuth.percentEncode(name), OAuth.percentEncode(value));
		}
	}
	
	/**
	 * Lower-cases scheme and authority, drops a default port and the query, and turns an empty
	 * path into "/". Scheme HTTPS, authority Host:443 and no path give https, host and /. An
	 * unparsable URL throws URISyntaxException, which calcSignature turns into a null signature.
	 */
	public String normalizeRequestUrl(final String val) throws URISyntaxException {
		URI uri = new URI(val);
		String scheme = uri.getScheme().toLowerCase(Locale.US);
		String authority = uri.getAuthority().toLowerCase(Locale.US);
		// getPort returns -1 when no port is written, so only an explicit default port is removed.
		boolean dropPort = (scheme.equals("http") && uri.getPort() == 80)
				|| (scheme.equals("https") && uri.getPort() == 443);
		if (dropPort) {
			// find the last : in the authority
			int index = authority.lastIndexOf(":");
			if (index >= 0) {
				authority = authority.substring(0, index);
			}
		}
		String path = uri.getRawPath();
		if (path == null || path.length() <= 0) {
			path = "/";
		}
		// query and fragment are left out of the normalized URL
		return scheme + "://" + authority + path;
	}

	/**
	 * SHA-1 digest of all the body's UTF-8 bytes, Base64-encoded. The empty string still yields a
	 * hash, which GET and DELETE rely on.
	 */
	private String calcOauthBodyHash(String body) throws NoSuchAlgorithmException, UnsupportedEncodingException {

		MessageDigest md = MessageDigest.getInstance("SHA-1");
		md.update(body.getBytes("UTF-8"));
		byte[] sha1hash = md.digest();

		return Base64.encodeBytes(sha1hash);
	}

}
