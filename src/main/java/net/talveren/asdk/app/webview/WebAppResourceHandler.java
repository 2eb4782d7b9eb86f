/*
 * Runs resource requests from a web app on a dedicated worker thread and reports each outcome as
 * JSON to a ResourceHandlerListener. Callers build a Message whose what is one of the REQ_RH_
 * codes, whose arg1 is a function code echoed back in the reply, and whose obj carries the
 * JSONObject request, then pass it to sendMessage. The worker thread checks that the
 * ResourceManager is initialized, dispatches on the request code, queries or changes the manager,
 * and answers with a "result" of "OK" or "NG". Download replies are built from manager events and
 * sent only once every requested URL has reported.
 */
package net.talveren.asdk.app.webview;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import net.talveren.asdk.api.resource.ResourceManager;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.GreeLooperThread;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAppResourceHandler {

    /**
     * Request codes placed in Message.what; the worker's dispatch maps each one to a handler
     * method, and any other value gets an immediate NG reply.
     */
    public final static int REQ_RH_START_DOWNLOAD = 0;
    public final static int REQ_RH_GET_STATUS = 1;
    public final static int REQ_RH_GET_STATUS_ALL = 2;
    public final static int REQ_RH_REMOVE_FILE = 3;
    public final static int REQ_RH_REMOVE_FILE_ALL = 4;

    private static final String TAG = WebAppResourceHandler.class
            .getSimpleName();

    /**
     * Handler returned by the worker thread when this object is built; sendMessage forwards every
     * request to it.
     */
    private Handler mHandler;

    public WebAppResourceHandler(Context context, ResourceManager manager,
            ResourceHandlerListener listener) {

        // One worker thread is created per handler instance, and startAndGetHandler both starts it
        // and returns the Handler that sendMessage uses.
        WebAppResourceThread th = new WebAppResourceThread(
                "GreeNativeResourceThread", manager, listener);
        mHandler = th.startAndGetHandler();
    }

    /**
     * Expected message layout: what is a REQ_RH_ code, arg1 is the function code returned to the
     * listener, and obj is the JSONObject request, which start download, get status and remove
     * file read and the two "ALL" requests ignore.
     */
    public void sendMessage(Message msg) {
        mHandler.sendMessage(msg);
    }

    /**
     * Worker that makes the ResourceManager calls for this handler; it keeps no state between
     * requests besides the manager and listener, and every handler method reads arg1 as the
     * function code for its reply.
     */
    private static class WebAppResourceThread extends GreeLooperThread {
        private ResourceHandlerListener mListener;
        private ResourceManager mResManager;

        WebAppResourceThread(String name, ResourceManager manager,
                ResourceHandlerListener listener) {
            super(name);
            mResManager = manager;
            mListener = listener;
        }

        @Override
        protected void handleGreeMessage(Message msg) {
            // Each known code first checks isInitialized; when the manager is not ready the
            // request is only logged and the listener gets no callback at all. Unknown codes, by
            // contrast, get an NG reply through onCallbackNG.
            switch (msg.what) {
                case REQ_RH_START_DOWNLOAD:
                    if (!mResManager.isInitialized()) {
                        GLog.e(TAG, "DB is not initialized");
                    } else {
                        handleStartDownload(msg);
                    }
                    break;
                case REQ_RH_GET_STATUS:
                    if (!mResManager.isInitialized()) {
                        GLog.e(TAG, "DB is not initialized");
                    } else {
                        handleGetResourceStatus(msg);
                    }
                    break;
                case REQ_RH_GET_STATUS_ALL:
                    if (!mResManager.isInitialized()) {
                        GLog.e(TAG, "DB is not initialized");
                    } else {
                        handleGetResourceStatusAll(msg);
                    }
                    break;
                    
                case REQ_RH_REMOVE_FILE:
                    if (!mResManager.isInitialized()) {
                        GLog.e(TAG, "DB is not initialized");
                    } else {
                        handleRemoveDownloadFile(msg);
                    }
                    break;
                    
                case REQ_RH_REMOVE_FILE_ALL:
                    if (!mResManager.isInitialized()) {
                        GLog.e(TAG, "DB is not initialized");
                    } else {
                        handleRemoveDownloadFileAll(msg);
                    }
                    break;
                    
                default:
                    onCallbackNG(msg.arg1);
                    break;
            }
        }

        /**
         * Builds the shared failure reply {"result":"NG","status":STATUS_OTHER_ERROR} for the
         * given function code; with no listener nothing is built or sent.
         */
        private void onCallbackNG(int func) {
            if (mListener != null) {
                JSONObject result = new JSONObject();
                try {
                    result.put("result", "NG");
                    result.put("status", WebAppJavaScriptResultUtil.STATUS_OTHER_ERROR);
                    mListener.onCallback(func, result);
                } catch (JSONException e) {
                    GLog.e(TAG, "never reach");
                }
            }
        }

        /**
         * Expects obj like {"urls":["u1","u2"],"overwrite":true}; "overwrite" is optional and
         * defaults to false, and a missing "urls" array throws JSONException, which yields an NG
         * reply.
         */
        private void handleStartDownload(Message msg) {
            if (mListener != null) {
                final int func = msg.arg1;
                try {
                    JSONObject json = (JSONObject) msg.obj;
                    JSONArray urls = json.getJSONArray("urls");

                    boolean downloadForce = false;
                    if (json.has("overwrite")) {
                        downloadForce = json.getBoolean("overwrite");
                    }
                    // Captured once so the shared event listener knows how many URL events make a
                    // complete answer.
                    final int length = urls.length();
                    final JSONArray entry = new JSONArray();
                    // One listener is shared by all downloads of this request; each completion or
                    // error appends one item to the shared entry array, in arrival order rather
                    // than request order. Example: two URLs where the first fails with
                    // DN_ERROR_NETWORK and the second completes give entry [{url1, network status,
                    // "network error"}, {url2, STATUS_SUCCESS, "completed"}] and one OK reply.
                    // With an empty "urls" array no download starts and no reply is sent.
                    ResourceManager.OnResourceEventListener l = new ResourceManager.OnResourceEventListener() {

                        @Override
                        public void onStartedDownload(String url) {
                        }

                        @Override
                        public void onProgressDownload(String url,
                                long downloadedSize, long totalSize,
                                long percent, long speed) {
                        }

                        @Override
                        public void onPausedDownload(String url) {
                        }

                        @Override
                        public void onResumedDownalod(String url) {
                        }

                        // Maps the manager's DN_ERROR_ reason to a web status and message, falling
                        // back to STATUS_OTHER_ERROR with "other reason error". An error still
                        // counts toward the total, so the overall result stays "OK" and per-URL
                        // failures show only in each item's status.
                        @Override
                        public void onErrorDownload(String url, int reason) {
                            String message = "";
                            int status = 0;
                            JSONObject entryItem = new JSONObject();
                            try {
                                entryItem.put("url", url);
                                switch (reason) {
                                    case ResourceManager.DN_ERROR_PAUSED:
                                        message = "paused download";
                                        status = WebAppJavaScriptResultUtil.STATUS_PAUSED_DOWNLOAD;
                                        break;
                                    case ResourceManager.DN_ERROR_DOWNLOADING:
                                        message = "downloading";
                                        status = WebAppJavaScriptResultUtil.STATUS_DOWNLOADING;
                                        break;
                                    case ResourceManager.DN_ERROR_SDCARD_NOT_MOUNTED:
                                        message = "sdcard is not mounted";
                                        status = WebAppJavaScriptResultUtil.STATUS_NOT_MOUNTED;
                                        break;
                                    case ResourceManager.DN_ERROR_IO:
                                        message = "io error";
                                        status = WebAppJavaScriptResultUtil.STATUS_IO_ERROR;
                                        break;
                                    case ResourceManager.DN_ERROR_NO_MEMORY:
                                        message = "disk full";
                                        status = WebAppJavaScriptResultUtil.STATUS_DISK_FULL;
                                        break;
                                    case ResourceManager.DN_ERROR_FILE_IS_ALREADY_EXIST:
                                        message = "already exist";
                                        status = WebAppJavaScriptResultUtil.STATUS_ALREADY_EXISTS;
                                        break;
                                    case ResourceManager.DN_ERROR_NETWORK:
                                        message = "network error";
                                        status = WebAppJavaScriptResultUtil.STATUS_NETWORK_CONNECTION_ERROR;
                                        break;
                                    case ResourceManager.DN_ERROR_SPECIFIED_URL_IS_NOT_FOUND:
                                        message = "url is not found";
                                        status = WebAppJavaScriptResultUtil.STATUS_URL_IS_NOT_FOUND;
                                        break;
                                    default:
                                        message = "other reason error";
                                        status = WebAppJavaScriptResultUtil.STATUS_OTHER_ERROR;
                                        break;
                                }
                                entryItem.put("status", status);
                                entryItem.put("message", message);
                                entry.put(entryItem);
                                // Equality rather than a greater-or-equal test means the reply
                                // fires on the event that fills the last slot; any later event
                                // finds the count past length and sends nothing.
                                if (entry.length() == length) {
                                    JSONObject result = new JSONObject();
                                    result.put("result", "OK");
                                    result.put("entry", entry);
                                    mListener.onCallback(func, result);
                                }
                            } catch (JSONException e) {
                                GLog.printStackTrace(TAG, e);
                                onCallbackNG(func);
                            }
                        }

                        @Override
                        public void onDeleted(String name) {

                        }

                        // The reply item carries only the url, STATUS_SUCCESS and "completed".
                        @Override
                        public void onCompletedDownload(String url,
                                long totalSize, String name, Uri uri) {
                            JSONObject entryItem = new JSONObject();
                            try {
                                entryItem.put("url", url);
                                entryItem.put("status", WebAppJavaScriptResultUtil.STATUS_SUCCESS);
                                entryItem.put("message", "completed");
                                entry.put(entryItem);
                                if (entry.length() == length) {
                                    JSONObject result = new JSONObject();
                                    result.put("result", "OK");
                                    result.put("entry", entry);
                                    mListener.onCallback(func, result);
                                }
                            } catch (JSONException e) {
                                GLog.printStackTrace(TAG, e);
                                onCallbackNG(func);
                            }
                        }
                    };
                    // Each URL is started with the same shared listener and overwrite flag, with
                    // null as the second argument.
                    for (int i = 0; i < length; i++) {
                        String url = urls.getString(i);
                        mResManager.startDownload(url, null, downloadForce, l);
                    }
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                    onCallbackNG(func);
                }
            }
        }

        /**
         * Expects obj like {"names":["a","b"]} and answers
         * {"result":"OK","entry":[{name,url,status},...]} in the order of names. Manager statuses
         * EXIST, NOT_EXIST, DOWNLOADING and PAUSED_DOWNLOAD map to web statuses; any other status
         * aborts the whole request with NG and drops entries already built. An empty names array
         * yields OK with an empty entry.
         */
        private void handleGetResourceStatus(Message msg) {
            if (mListener != null) {
                int func = msg.arg1;
                JSONObject result;
                try {
                    JSONObject json = (JSONObject) msg.obj;
                    result = new JSONObject();
                    JSONArray entry;
                    entry = new JSONArray();
                    JSONArray names;
                    names = json.getJSONArray("names");
                    for (int i = 0; i < names.length(); i++) {
                        String name = names.getString(i);
                        JSONObject entryItem = new JSONObject();
                        entryItem.put("name", name);
                        // If getUrl returns null the item has no "url" key, since org.json's put
                        // removes a key when given a null value.
                        String url = mResManager.getUrl(name);
                        entryItem.put("url", url);
                        int status = mResManager.getStatus(name);
                        if (status == ResourceManager.STATUS_EXIST) {
                            entryItem.put("status", WebAppJavaScriptResultUtil.STATUS_SUCCESS);
                        } else if (status == ResourceManager.STATUS_NOT_EXIST) {
                            entryItem.put("status", WebAppJavaScriptResultUtil.STATUS_NOT_FOUND);
                        } else if (status == ResourceManager.STATUS_DOWNLOADING) {
                            entryItem.put("status", WebAppJavaScriptResultUtil.STATUS_DOWNLOADING);
                        } else if (status == ResourceManager.STATUS_PAUSED_DOWNLOAD) {
                            entryItem.put("status", WebAppJavaScriptResultUtil.STATUS_PAUSED_DOWNLOAD);
                        } else {
                            onCallbackNG(func);
                            return;
                        }
                        entry.put(entryItem);

                    }
                    result.put("entry", entry);
                    result.put("result", "OK");
                    mListener.onCallback(func, result);
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                    onCallbackNG(func);
                }

            }

        }

        /**
         * Applies the same status mapping as handleGetResourceStatus, but over every name from
         * getNameOfResources, and reads no request object. Here the status is checked before name
         * and url are added, which leaves the reply content the same.
         */
        private void handleGetResourceStatusAll(Message msg) {
            if (mListener != null) {
                int func = msg.arg1;
                try {

                    String[] names = mResManager.getNameOfResources();
                    JSONObject result = new JSONObject();
                    JSONArray entry = new JSONArray();
                    for (String name : names) {
                        String url = mResManager.getUrl(name);
                        int status = mResManager.getStatus(name);
                        JSONObject entryItem = new JSONObject();
                        if (status == ResourceManager.STATUS_EXIST) {
                            entryItem.put("status", WebAppJavaScriptResultUtil.STATUS_SUCCESS);
                        } else if (status == ResourceManager.STATUS_NOT_EXIST) {
                            entryItem.put("status", WebAppJavaScriptResultUtil.STATUS_NOT_FOUND);
                        } else if (status == ResourceManager.STATUS_DOWNLOADING) {
                            entryItem.put("status", WebAppJavaScriptResultUtil.STATUS_DOWNLOADING);
                        } else if (status == ResourceManager.STATUS_PAUSED_DOWNLOAD) {
                            entryItem.put("status", WebAppJavaScriptResultUtil.STATUS_PAUSED_DOWNLOAD);
                        } else {
                            onCallbackNG(func);
                            return;
                        }
                        entryItem.put("name", name);
                        entryItem.put("url", url);
                        entry.put(entryItem);
                    }
                    result.put("entry", entry);
                    result.put("result", "OK");
                    mListener.onCallback(func, result);
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                    onCallbackNG(func);
                }

            }
        }
        
        /**
         * Expects obj like {"names":[...]}; each name goes to deleteByAmbiguousName, and the reply
         * is OK with STATUS_SUCCESS and "removed" whatever the deletions matched, since nothing
         * from them is checked here. A JSON error partway leaves earlier names deleted but replies
         * NG.
         */
        private void handleRemoveDownloadFile(Message msg) {
            if (mListener != null) {
                final int func = msg.arg1;
                try {
                    JSONObject json = (JSONObject) msg.obj;
                    JSONArray names = json.getJSONArray("names");
                    
                    for (int i=0; i < names.length(); i++) {
                        String name = names.getString(i);
                        mResManager.deleteByAmbiguousName(name);
                    }
                    JSONObject result = new JSONObject();
                    result.put("result", "OK");
                    result.put("status", WebAppJavaScriptResultUtil.STATUS_SUCCESS);
                    result.put("message", "removed");
                    mListener.onCallback(func, result);
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                    onCallbackNG(func);
                }
            }
        }
        
        /**
         * Passes "*" through the same deletion call used per name and then replies OK with
         * STATUS_SUCCESS and "removed"; obj is not read.
         */
        private void handleRemoveDownloadFileAll(Message msg) {
            if (mListener != null) {
                final int func = msg.arg1;
                try {
                    String name = "*";
                    mResManager.deleteByAmbiguousName(name);
                    
                    JSONObject result = new JSONObject();
                    result.put("result", "OK");
                    result.put("status", WebAppJavaScriptResultUtil.STATUS_SUCCESS);
                    result.put("message", "removed");
                    mListener.onCallback(func, result);
                    
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                    onCallbackNG(func);
                }
            }
        }
    }

    /**
     * Receives every reply; funcCode is the arg1 of the request message, so the web side can match
     * each answer to its call.
     */
    public interface ResourceHandlerListener {
        void onCallback(int funcCode, JSONObject res);
    }

}
