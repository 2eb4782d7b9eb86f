/*
 * Fetches a JSON index of wallet resource files and downloads each listed file into the app cache
 * directory, running every network step through Scheduler.repeat. The constructor starts the index
 * request. On success the index is flattened into mDownloadMap, and one task per entry writes its
 * file and then removes the entry. When the map becomes empty, registered listeners are told, and
 * isReady reports true from then on. getHistoryData reads the cached history page from the same
 * directory.
 */
package net.talveren.asdk.billing;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Scheduler;
import net.talveren.asdk.core.request.GreeHttpClient;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallbackInternal;
import net.talveren.asdk.core.storage.CookieStorage;
import net.talveren.asdk.core.util.CoreData;

import org.apache.http.HeaderIterator;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingResource {
    static final String HISTORY_HTML = "history.html";
    private static BillingResource sInstance;
    private static final String TAG = BillingResource.class.getSimpleName();
    /**
     * Resolved when the class loads, so Core must already hold a context by then.
     */
    private static final File CACHE_DIR = Core.getInstance().getContext().getCacheDir();
    /**
     * Null until the index has been parsed; the index task checks it to report success.
     */
    private JSONObject mResourcePath = null;
    /**
     * Maps cache file name to URL; an entry leaves the map only after its file is written, so once
     * the index is loaded an empty map means every download finished.
     */
    private TreeMap<String, String> mDownloadMap = new TreeMap<String, String>();
    /**
     * Defaults used by repeat() when the matching CoreData value is missing or not an integer.
     */
    private static final int RETRY_MAX_COUNT = 10;
    private static final int RETRY_INTERVAL = 20 * 1000;

    public static interface ResourceDownloadListener {
        public void onComplete();
    }

    // Added and removed on the main thread, notified on the Scheduler's: each notification walks a snapshot.
    private CopyOnWriteArrayList<ResourceDownloadListener> mListeners = new CopyOnWriteArrayList<ResourceDownloadListener>();

    private BillingResource() {
        getResourcePath();
    }

    /**
     * Only the first call creates the instance and starts fetching; later calls change nothing.
     */
    public static void initialize() {
        if (sInstance == null) {
            sInstance = new BillingResource();
        }
    }

    /**
     * Returns null until initialize() has run.
     */
    public static BillingResource getInstance() {
        return sInstance;
    }

    private void getResourcePath() {
        Callable<Boolean> task = new Callable<Boolean>() {

            @Override
            public Boolean call() throws Exception {
                Boolean ret = false;

                // A task run after the index is stored reports success without another request.
                if (mResourcePath != null) {
                    ret = true;
                } else {
                    JsonClient client = new JsonClient();

                    client.http(BillingUrl.getWalletResourceUrl(),
                            "GET",
                            null,
                            true,
                            new OnResponseCallbackInternal<String>() {

                                @Override
                                public void onFailure(int statusCode, HeaderIterator headers, String error) {
                                    GLog.v(TAG, error);
                                }

                                @Override
                                public void onSuccess(int statusCode, HeaderIterator headers, String result) {
                                    try {
                                        mResourcePath = new JSONObject(result);
                                        setupDownloadList();
                                        getResources();
                                    } catch (JSONException e) {
                                        // Malformed JSON is logged through onFailure; if the error
                                        // comes from setupDownloadList, mResourcePath has already
                                        // been set and the map may be partly filled.
                                        onFailure(0, null, e.getMessage());
                                    }
                                }

                            });

                    // True only if onSuccess has stored the parsed index by the time http returns.
                    if (mResourcePath == null) {
                        ret = false;
                    } else {
                        ret = true;
                    }
                }

                return ret;
            }

        };
        repeat(task);
    }

    /**
     * The index maps group keys to objects of file name to URL, and all groups merge into one map,
     * so a file name listed in two groups keeps whichever URL is put last.
     */
    private void setupDownloadList() throws JSONException {
        if (mResourcePath != null) {
            for (Iterator<?> it = mResourcePath.keys(); it.hasNext();) {
                // getJSONObject throws JSONException when a group value is not an object.
                addDownloadMap(mResourcePath.getJSONObject(it.next().toString()));
            }
        }
    }

    private void addDownloadMap(JSONObject jsonObject) throws JSONException {
        if (jsonObject != null) {
            for (Iterator<?> it = jsonObject.keys(); it.hasNext();) {
                String key = it.next().toString();
                mDownloadMap.put(key, jsonObject.getString(key));
            }
        }
    }

    /**
     * Called only after a file is fully written; emptying the map is what tells the listeners.
     */
    private void removeDownloadMap(String key) {
        mDownloadMap.remove(key);

        if (mDownloadMap.isEmpty()) {
            notifyResourceDownloadListeners();
        }
    }

    private void getResources() {
        // An index that lists no files is complete at once.
        if (mDownloadMap.isEmpty()) {
            notifyResourceDownloadListeners();
        }
        // The TreeMap yields entries in file-name order, and one retrying task is scheduled per
        // file.
        for (Map.Entry<String, String> entry : mDownloadMap.entrySet()) {
            getResourceFile(entry.getKey(), entry.getValue());
        }
    }

    private void getResourceFile(final String name, final String url) {
        Callable<Boolean> task = new Callable<Boolean>() {

            @Override
            public Boolean call() throws Exception {
                Boolean ret = false;

                // A missing entry means the file has already been written, so the task reports
                // success.
                if (!mDownloadMap.containsKey(name)) {
                    ret = true;
                } else {
                    HttpGet request = new HttpGet(url);

                    // Sends the stored cookies for the URL's host with the download request.
                    String cookie = CookieStorage.getCookieFor(request.getURI().getHost());
                    request.setHeader("Cookie", cookie);

                    try (GreeHttpClient client = new GreeHttpClient()) {
                        HttpResponse response = client.execute(request);

                        // Any status other than 200 returns false without writing and leaves the
                        // entry in the map.
                        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                            ret = false;
                        } else {
                            InputStream inputStream = response.getEntity().getContent();
                            writeCache(name, inputStream);
                            // The entry is removed only after writeCache returns, so an
                            // IOException while writing keeps the file pending.
                            removeDownloadMap(name);
                            ret = true;
                        }
                    }
                }
                return ret;
            }

        };
        repeat(task);
    }

    /**
     * Copies the stream to the cache file in 1024-byte chunks; a null name writes nothing.
     */
    private void writeCache(String fileName, InputStream input) throws IOException {
        FileOutputStream out = null;

        if (fileName != null) {
            byte[] buf = new byte[1024];
            File file = new File(CACHE_DIR, fileName);
            // Names come from the downloaded index, so a name such as ../x that resolves outside
            // the cache directory is rejected before any file is opened.
            if (!isInsideCacheDir(file)) {
                throw new IOException("Invalid cache file name: " + fileName);
            }

            try {
                out = new FileOutputStream(file);

                int len;
                while (true) {
                    len = input.read(buf);
                    if (len < 0) {
                        break;
                    }
                    out.write(buf, 0, len);
                }
            } finally {
                // Closes the output even when a read or write throws.
                if (out != null)
                    out.close();
            }
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links, and the trailing separator keeps a sibling
     * such as cache2 from matching cache.
     */
    private static boolean isInsideCacheDir(File file) throws IOException {
        String base = CACHE_DIR.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * True only once the index has loaded and every listed file has been written.
     */
    public boolean isReady() {
        return (mResourcePath != null) && mDownloadMap.isEmpty();
    }

    /**
     * Returns the cached history page with each line ending in "\n", or "" when the file is absent
     * or cannot be read.
     */
    public String getHistoryData() {
        String historyData = "";

        File file = new File(CACHE_DIR, HISTORY_HTML);

        if (file.exists()) {
            try (FileInputStream fis = new FileInputStream(file)) {
                BufferedReader br = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    builder.append(line).append("\n");
                }

                br.close();
                historyData = builder.toString();
            } catch (IOException e) {
                GLog.printStackTrace(TAG, e);
            }
        }

        return historyData;
    }

    public void addResourceDownloadListener(ResourceDownloadListener listener) {
        mListeners.add(listener);
    }

    public void removeResourceDownloadListener(ResourceDownloadListener listener) {
        mListeners.remove(listener);
    }

    public void removeResourceDownloadListeners() {
        mListeners.clear();
    }

    private void notifyResourceDownloadListeners() {
        Iterator<ResourceDownloadListener> iterator = mListeners.iterator();
        while (iterator.hasNext()) {
            ResourceDownloadListener listener = iterator.next();
            listener.onComplete();
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException for a null or non-numeric setting, so each
     * default stays in that case. With no settings, the task is scheduled with no initial delay,
     * interval 20000 and count 10.
     */
    public static void repeat(Callable<Boolean> task) {
        int retryInterval = RETRY_INTERVAL;
        try {
            retryInterval = Integer.parseInt(CoreData.get("depositPrefetchRetryInterval"));
        } catch (NumberFormatException e) {
        }
        int retryMaxCount = RETRY_MAX_COUNT;
        try {
            retryMaxCount = Integer.parseInt(CoreData.get("depositPrefetchRetryMaxCount"));
        } catch (NumberFormatException e) {
        }
        Scheduler.repeat(task, 0, retryInterval, retryMaxCount);
    }
}
