/*
 * Keeps a SQLite table, through ResourceDao, of named resources: raw resources bundled in the app
 * package and files fetched by a DownloadManager. It passes download events on to per-url
 * listeners and to optional Observers. initDB must run first. It opens the database on Core's
 * platform thread and copies every R.raw field into the table. Only then does it set the flag that
 * each public query and download method checks. DownloadManager calls onEvent, which moves to the
 * platform thread and updates a row's status ("noexist" while pending, "exist" once present)
 * before listeners are called on the UI thread. closeDB clears observers, downloads and the
 * database, in that order.
 */
package net.talveren.asdk.api.resource;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

import net.talveren.asdk.api.downloader.DownloadManager;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.downloader.DownloadUtil;
import net.talveren.asdk.core.resource.Resource;
import net.talveren.asdk.core.resource.ResourceDao;
import net.talveren.asdk.core.resource.ResourceDatabaseHelper;

public class ResourceManager implements DownloadManager.OnDownloadEventListener {
    private static final String TAG = ResourceManager.class.getSimpleName();
    private Context mContext;
    private DownloadManager mDownloadManager;
    private String mPackageName;
    private Resources mResources;
    /**
     * When true, startDownload skips the external-storage mount check. The same value is handed to
     * DownloadManager in the constructor.
     */
    private boolean mSaveInternalStorage = false;
    /**
     * Holds listeners keyed by the exact url string given to startDownload. Entries are read on
     * the platform thread and removed inside UI-thread runnables, so the map must be safe for
     * concurrent access.
     */
    private ConcurrentHashMap<String, OnResourceEventListener> mOnResourceEventListeners;
    /**
     * Set true only at the end of initDB's runnable and back to false in closeDB before the
     * database closes. Every public query checks it and logs an error instead of touching
     * mResourceDao.
     */
    private boolean mDBIsInitialized = false;

    private SQLiteDatabase mDB;
    private ResourceDatabaseHelper mResourceDBHelper;
    private ResourceDao mResourceDao;

    public ResourceManager(Context context, boolean saveInternalStorage) {
        mContext = context;
        mResources = context.getResources();
        mPackageName = context.getPackageName();
        mSaveInternalStorage = saveInternalStorage;
        mDownloadManager = new DownloadManager(context, saveInternalStorage);
        // Every DownloadManager event now enters onEvent, so this object must exist before any
        // task is added.
        mDownloadManager.setDownloadEventListener(this);
        mOnResourceEventListeners = new ConcurrentHashMap<String, OnResourceEventListener>();
    }

    public ResourceManager(Context context) {
        // Defaults to external storage, so startDownload fails with DN_ERROR_SDCARD_NOT_MOUNTED
        // unless media is mounted.
        this(context, false);
    }

    /**
     * The helper, database and DAO are created on Core's platform thread, not the caller's.
     * Callers must wait for onPreparedDatabase, or for isInitialized to turn true, before any
     * query succeeds.
     */
    public void initDB(final OnDatabaseEventListener listener) {
        Core.runOnGreePlatformThread(new Runnable() {
            public void run() {
                mResourceDBHelper = new ResourceDatabaseHelper(mContext);
                mDB = mResourceDBHelper.getWritableDatabase();
                mResourceDao = new ResourceDao(mDB);
                try {
                    // Failures of the raw sync are only logged. The flag below is still set, so
                    // the manager works even when the R$raw class cannot be loaded, just without
                    // pre-registered raw rows.
                    updateRawDataInformation();
                } catch (IllegalArgumentException e) {
                    GLog.printStackTrace(TAG, e);
                } catch (NullPointerException e) {
                    GLog.printStackTrace(TAG, e);
                } catch (IllegalAccessException e) {
                    GLog.printStackTrace(TAG, e);
                } catch (ClassNotFoundException e) {
                    GLog.printStackTrace(TAG, e);
                }
                mDBIsInitialized = true;
                GLog.d(TAG, "db is initialized");
                if (listener != null) {
                    // The listener runs on the UI thread after the flag is set, so a query made
                    // from the callback already sees an initialized database.
                    Core.runOnUiThread(new Runnable() {
                        public void run() {
                            listener.onPreparedDatabase();
                        }
                    });
                }
            }
        });
    }

    public void closeDB() {
        Core.runOnGreePlatformThread(new Runnable() {
            public void run() {
                // Observers are dropped first, so deletions caused by the next two calls reach no
                // Observer.
                if (mDownloadObservable != null) {
                    mDownloadObservable.deleteObservers();
                    mDownloadObservable = null;
                }
                mDownloadManager.deleteAll();
                mDownloadManager.finalizeDownload();
                // The instanceof test also rejects null, so a second closeDB, or one made before
                // initDB, skips the close.
                if (mDB instanceof SQLiteDatabase) {
                    // Queries are refused from here on, as before initDB.
                    mDBIsInitialized = false;
                    mDB.close();
                    mDB = null;
                    GLog.d(TAG, "db is closed");
                }
            }
        });
    }

    public boolean isInitialized() {
        return mDBIsInitialized;
    }

    private void updateRawDataInformation() throws IllegalArgumentException, IllegalAccessException,
            NullPointerException, ClassNotFoundException {
        Class<?> clazz = Class.forName(mPackageName + ".R$raw");
        Field[] fields = clazz.getFields();
        for (Field field : fields) {
            String name = field.getName();
            GLog.d(TAG, "raw name : " + name);
            Resource r = mResourceDao.findByName(name);
            if (r != null) {
                // Only rows not already marked "exist" are written, so a repeated sync causes no
                // needless updates.
                if (!"exist".equals(r.getStatus())) {
                    r.setStatus("exist");
                    mResourceDao.update(r);
                }
            } else {
                r = new Resource();
                String url = "android.resource://" + mPackageName + "/" + mResources.getIdentifier(name, "raw", mPackageName);
                r.setName(name).setStatus("exist").setStoredType("raw").setOriginalFileUrl(url).setUri(url);
                mResourceDao.insert(r);
            }
        }
        // if local resource is not exist
        List<Resource> resources = mResourceDao.findByStoredType("raw");
        for (Resource r : resources) {
            if (!rawExists(r.getName())) {
                r.setStatus("noexist");
                mResourceDao.update(r);
            }
        }
    }

    /**
     * Both checks run on the caller's thread and only log. An event that arrives before initDB
     * finishes, or after closeDB, is dropped and never replayed.
     */
    public void onEvent(final int event, final String url, final Object arg) {
        if (mDB == null) {
            GLog.d(TAG, "db is already closed.");
        } else if (!mDBIsInitialized) {
            GLog.e(TAG, "db is not initialized");
        } else {
            Core.runOnGreePlatformThread(new Runnable() {
                public void run() {
                    // closeDB may have run on this thread since the check above.
                    if (mDB == null) {
                        return;
                    }
                    switch (event) {
                    case DownloadManager.EVENT_ADDED:
                        // The cast type of arg depends on the event constant. A mismatch between
                        // event and payload would throw ClassCastException on the platform thread.
                        handleDownloadAdded(url, (DownloadManager.AddedItem) arg);
                        break;
                    case DownloadManager.EVENT_PROGRESS:
                        handleDownloadProgress(url, (DownloadManager.Progress) arg);
                        break;
                    case DownloadManager.EVENT_COMPLETED:
                        handleDownloadCompleted(url, (DownloadManager.Completed) arg);
                        break;
                    case DownloadManager.EVENT_PAUSED:
                        handleDownloadPaused(url);
                        break;
                    case DownloadManager.EVENT_RESUMED:
                        handleDownloadResumed(url);
                        break;
                    case DownloadManager.EVENT_DELETED:
                        handleDownloadDeleted(url);
                        break;
                    case DownloadManager.EVENT_ERROR:
                        handleDownloadError(url, (DownloadManager.ErrorInfo) arg);
                        break;
                    default:
                        break;
                    }
                }
            });
        }
    }

    /**
     * Names the row by the value DownloadManager reports, then picks a case by the row's status.
     * With no row, it inserts a "storage" row marked "noexist". A "noexist" row is left as is,
     * since it is a partial download resuming. An "exist" row is reset to a pending "storage" row,
     * which also turns a raw row into a storage one. Any other status reports DN_ERROR_OTHER,
     * drops the listener and sends no started event.
     */
    private void handleDownloadAdded(final String url, DownloadManager.AddedItem addedItem) {
        GLog.d(TAG, "added : " + url);
        String name = addedItem.getName();
        Resource r = mResourceDao.findByName(name);
        final OnResourceEventListener listener = mOnResourceEventListeners.get(url);
        if (r == null) {
            r = new Resource();
            r.setName(name).setOriginalFileUrl(url).setStatus("noexist").setStoredType("storage");
            // Completion later finds this row by url, so setOriginalFileUrl must use the same url
            // string the events carry.
            mResourceDao.insert(r);
        } else if ("noexist".equals(r.getStatus())) {
            GLog.d(TAG, "downloaded to the middle");
        } else if ("exist".equals(r.getStatus())) {
            GLog.d(TAG, "already downloaded");
            r.setName(name).setOriginalFileUrl(url).setStatus("noexist").setStoredType("storage");
            mResourceDao.update(r);
        } else {
            GLog.e(TAG, "already exist file is added.");
            notifyError(url, DN_ERROR_OTHER, true);
            return;
        }
        if (mDownloadObservable != null) {
            // The started event carries only its type and url. Sizes are zero and uri and name are
            // null.
            DownloadData data = new DownloadData(DownloadData.TYPE_STARTED, url, 0, 0, 0, 0, null, 0, null);
            mDownloadObservable.notifyObservers(data);
        }
        if (listener != null) {
            Core.runOnUiThread(new Runnable() {
                public void run() {
                    listener.onStartedDownload(url);
                }
            });
        }
    }

    /**
     * Makes no database access. The counts go to Observers and to the listener unchanged.
     */
    private void handleDownloadProgress(final String url, final DownloadManager.Progress progress) {
        final OnResourceEventListener listener = mOnResourceEventListeners.get(url);
        if (mDownloadObservable != null) {
            DownloadData data = new DownloadData(DownloadData.TYPE_PROGRESS, url, progress.getProgress(), progress.getTotal(), progress
                    .getPercent(), progress.getSpeed(), null, 0, null);
            mDownloadObservable.notifyObservers(data);
        }
        if (listener != null) {
            Core.runOnUiThread(new Runnable() {
                public void run() {
                    listener.onProgressDownload(url, progress.getProgress(), progress.getTotal(), progress.getPercent(), progress.getSpeed());
                }
            });
        }
    }

    private void handleDownloadCompleted(final String url, DownloadManager.Completed completed) {
        GLog.d(TAG, "completed : " + url);
        Resource r = mResourceDao.findByUrl(url);
        if (r == null) {
            notifyError(url, DN_ERROR_OTHER, true);
        } else {
            final OnResourceEventListener listener = mOnResourceEventListeners.get(url);
            final long total = completed.getTotal();
            final String absPath = completed.getAbsolutePath();
            final String uri = "file://" + absPath;
            final String name = r.getName();
            r.setUri(uri);
            r.setStatus("exist");
            mResourceDao.update(r);
            if (mDownloadObservable != null) {
                // Observers receive the total as both downloaded and total size, with percent
                // fixed at 100 and speed 0.
                DownloadData data = new DownloadData(DownloadData.TYPE_COMPLETED, url, total, total, 100, 0, Uri.parse(uri), 0, null);
                mDownloadObservable.notifyObservers(data);
            }
            if (listener != null) {
                Core.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            listener.onCompletedDownload(url, total, name, Uri.parse(uri));
                        } finally {
                            mOnResourceEventListeners.remove(url);
                        }
                    }
                });
            }
        }
    }

    /**
     * The listener stays registered because a paused download can still resume, complete or fail.
     */
    private void handleDownloadPaused(final String url) {
        GLog.d(TAG, "paused : " + url);
        final OnResourceEventListener listener = mOnResourceEventListeners.get(url);
        if (mDownloadObservable != null) {
            DownloadData data = new DownloadData(DownloadData.TYPE_PAUSED, url, 0, 0, 0, 0, null, 0, null);
            mDownloadObservable.notifyObservers(data);
        }
        if (listener != null) {
            Core.runOnUiThread(new Runnable() {
                public void run() {
                    listener.onPausedDownload(url);
                }
            });
        }
    }

    /**
     * Mirrors handleDownloadPaused. The listener is kept for the events that follow.
     */
    private void handleDownloadResumed(final String url) {
        GLog.d(TAG, "resumed : " + url);
        final OnResourceEventListener listener = mOnResourceEventListeners.get(url);
        if (mDownloadObservable != null) {
            DownloadData data = new DownloadData(DownloadData.TYPE_RESUMED, url, 0, 0, 0, 0, null, 0, null);
            mDownloadObservable.notifyObservers(data);
        }
        if (listener != null) {
            Core.runOnUiThread(new Runnable() {
                public void run() {
                    listener.onResumedDownalod(url);
                }
            });
        }
    }

    /**
     * When no row matches the url, nothing is notified. Otherwise the row goes first, then
     * Observers get the deleted name, and the listener is removed right after its onDeleted call.
     */
    private void handleDownloadDeleted(final String url) {
        GLog.d(TAG, "deleted : " + url);
        if (mDB == null) {
            GLog.d(TAG, "already db is closed");
        } else {
            Resource r = mResourceDao.findByUrl(url);
            if (r != null) {
                final String name = r.getName();
                mResourceDao.delete(r.getId());
                if (mDownloadObservable != null) {
                    DownloadData data = new DownloadData(DownloadData.TYPE_DELETED, url, 0, 0, 0, 0, null, 0, name);
                    mDownloadObservable.notifyObservers(data);
                }
                final OnResourceEventListener listener = mOnResourceEventListeners.get(url);
                if (listener != null) {
                    Core.runOnUiThread(new Runnable() {
                        public void run() {
                            listener.onDeleted(name);
                            mOnResourceEventListeners.remove(url);
                        }
                    });
                }
            }
        }
    }

    /**
     * TYPE_DOWNLOADING_ERROR and TYPE_PAUSED_ERROR mean a download of this url is already running
     * or paused. The row and listener stay for that download. TYPE_FILE_IS_ALREADY_EXIST_ERROR keeps
     * the row because the file is already there. Every other type, including unknown ones reported
     * as DN_ERROR_OTHER, deletes the row so a later start begins fresh.
     */
    private void handleDownloadError(String url, DownloadManager.ErrorInfo error) {
        GLog.d(TAG, "error : " + url);
        // When no row matches the url, the error is logged only and reaches neither Observers nor
        // the listener.
        Resource r = mResourceDao.findByUrl(url);
        if (r != null) {
            boolean removeListener = true;
            boolean alreadyExist = false;
            // Stays DN_ERROR_OTHER for any error type the switch below does not map.
            int reason = DN_ERROR_OTHER;
            switch (error.getType()) {
            case DownloadManager.ErrorInfo.TYPE_NETWORK_ERROR:
                reason = DN_ERROR_NETWORK;
                break;
            case DownloadManager.ErrorInfo.TYPE_FILE_IS_ALREADY_EXIST_ERROR:
                reason = DN_ERROR_FILE_IS_ALREADY_EXIST;
                alreadyExist = true;
                break;
            case DownloadManager.ErrorInfo.TYPE_NO_MEMORY_ERROR:
                reason = DN_ERROR_NO_MEMORY;
                break;
            case DownloadManager.ErrorInfo.TYPE_IO_ERROR:
                reason = DN_ERROR_IO;
                break;
            case DownloadManager.ErrorInfo.TYPE_DOWNLOADING_ERROR:
                reason = DN_ERROR_DOWNLOADING;
                removeListener = false;
                break;
            case DownloadManager.ErrorInfo.TYPE_PAUSED_ERROR:
                reason = DN_ERROR_PAUSED;
                removeListener = false;
                break;
            case DownloadManager.ErrorInfo.TYPE_SPECIFIED_URL_IS_NOT_FOUND:
                reason = DN_ERROR_SPECIFIED_URL_IS_NOT_FOUND;
                break;
            default:
                break;
            }
            // an already existing file keeps its record
            if (removeListener && !alreadyExist) {
                mResourceDao.delete(r.getId());
            }
            // removeListener is false only for the downloading and paused cases, so the listener
            // keeps getting events from that download.
            notifyError(url, reason, removeListener);
        }
    }

    public Uri getUri(String name) {
        Uri uri = null;
        if (!mDBIsInitialized) {
            GLog.e(TAG, "db is not initialized");
        } else {
            if (getStatus(name) == STATUS_EXIST) {
                Resource r = mResourceDao.findByName(name);
                uri = Uri.parse(r.getUri());
            }
        }
        return uri;
    }

    /**
     * A row marked "exist" gives STATUS_EXIST. Otherwise DownloadManager is asked about the row's
     * original url, first whether it is downloading, then whether it is paused. A pending row that
     * is neither gives STATUS_NOT_EXIST.
     */
    public int getStatus(String name) {
        int status = STATUS_NOT_EXIST;
        if (!mDBIsInitialized) {
            GLog.e(TAG, "db is not initialized");
        } else {
            Resource resource = mResourceDao.findByName(name);
            if (resource != null) {
                if ("exist".equals(resource.getStatus())) {
                    status = STATUS_EXIST;
                } else {
                    String url = resource.getOriginalFileUrl();
                    if (mDownloadManager.downloading(url)) {
                        status = STATUS_DOWNLOADING;
                    } else if (mDownloadManager.pausedDownloading(url)) {
                        status = STATUS_PAUSED_DOWNLOAD;
                    }
                }
            } else {
                // With no row, a raw resource of that name is registered now, as in
                // updateRawDataInformation, so later calls find it by name.
                if (rawExists(name)) {
                    status = STATUS_EXIST;
                    resource = new Resource();
                    String url = "android.resource://" + mPackageName + "/" + mResources.getIdentifier(name, "raw", mPackageName);
                    resource.setName(name).setStatus("exist").setStoredType("raw").setOriginalFileUrl(url).setUri(url);
                    mResourceDao.insert(resource);
                }
            }
        }
        return status;
    }

    /**
     * Returns an empty string, not null, when there is no row or the database is not initialized.
     */
    public String getUrl(String name) {
        String url = "";
        if (!mDBIsInitialized) {
            GLog.e(TAG, "db is not initialized");
        } else {
            Resource resource = mResourceDao.findByName(name);
            if (resource != null) {
                url = resource.getOriginalFileUrl();
            }
        }
        return url;
    }

    private boolean rawExists(String name) {
        boolean exist = false;
        // getIdentifier returns 0 when no raw resource has this name, and 0 is never a valid
        // resource id.
        int resId = mResources.getIdentifier(name, "raw", mPackageName);
        if (resId != 0) {
            exist = true;
        }
        return exist;
    }

    /**
     * Downloads to DownloadManager's default location by passing a null path, without forcing.
     */
    public void startDownload(String url, OnResourceEventListener listener) {
        startDownload(url, null, listener);
    }

    public void startDownload(String url, String path, final OnResourceEventListener listener) {
        startDownload(url, path, false, listener);
    }

    public void startDownload(final String url, String path, boolean downloadForce, final OnResourceEventListener listener) {
        GLog.d(TAG, "download start " + url);
        if (!mDBIsInitialized) {
            GLog.e(TAG, "db is not initialized");
        } else {
            try {
                String name = DownloadUtil.getPreffix(new File(new URL(url).getPath()).getName());
                Resource r = mResourceDao.findByName(name);
                // downloadForce skips this refusal. handleDownloadAdded then resets the "exist"
                // row to pending.
                if ((!downloadForce && r != null) && "exist".equals(r.getStatus())) {
                    if (mDownloadObservable != null) {
                        DownloadData data = new DownloadData(DownloadData.TYPE_ERROR, url, 0, 0, 0, 0, null, DN_ERROR_FILE_IS_ALREADY_EXIST, null);
                        mDownloadObservable.notifyObservers(data);
                    }
                    if (listener != null) {
                        Core.runOnUiThread(new Runnable() {
                            public void run() {
                                listener.onErrorDownload(url, DN_ERROR_FILE_IS_ALREADY_EXIST);
                            }
                        });
                    }
                    return;
                }
            } catch (MalformedURLException e) {
                GLog.printStackTrace(TAG, e);
                if (mDownloadObservable != null) {
                    DownloadData data = new DownloadData(DownloadData.TYPE_ERROR, url, 0, 0, 0, 0, null, DN_ERROR_OTHER, null);
                    mDownloadObservable.notifyObservers(data);
                }
                if (listener != null) {
                    Core.runOnUiThread(new Runnable() {
                        public void run() {
                            listener.onErrorDownload(url, DN_ERROR_OTHER);
                        }
                    });
                }
                return;
            }
            if (listener != null) {
                // Later events look the listener up by this exact url string. A second start for
                // the same url replaces the earlier listener.
                mOnResourceEventListeners.put(url, listener);
            }
            // Internal storage needs no mount check. Otherwise the external storage state must be
            // exactly MEDIA_MOUNTED, so read-only media also fails.
            if (!mSaveInternalStorage && !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                if (mDownloadObservable != null) {
                    DownloadData data = new DownloadData(DownloadData.TYPE_ERROR, url, 0, 0, 0, 0, null, DN_ERROR_SDCARD_NOT_MOUNTED, null);
                    mDownloadObservable.notifyObservers(data);
                }
                if (listener != null) {
                    Core.runOnUiThread(new Runnable() {
                        public void run() {
                            listener.onErrorDownload(url, DN_ERROR_SDCARD_NOT_MOUNTED);
                        }
                    });
                }
            } else {
                mDownloadManager.addTask(url, path, downloadForce);
            }
        }
    }

    /**
     * Only forwards to DownloadManager. The pause result comes back through onEvent as
     * EVENT_PAUSED or EVENT_ERROR.
     */
    public void pauseDownload(String url) {
        GLog.d(TAG, "download pause " + url);
        if (!mDBIsInitialized) {
            GLog.e(TAG, "db is not initialized");
        } else {
            mDownloadManager.pause(url);
        }
    }

    /**
     * Only forwards to DownloadManager. The result comes back through onEvent.
     */
    public void resumeDownload(String url) {
        GLog.d(TAG, "download resume " + url);
        if (!mDBIsInitialized) {
            GLog.e(TAG, "db is not initialized");
        } else {
            mDownloadManager.resume(url);
        }
    }

    /**
     * A url with no row gives null, which deleteByResource ignores.
     */
    public void deleteByUrl(String url) {
        GLog.d(TAG, "download delete " + url);
        if (!mDBIsInitialized) {
            GLog.e(TAG, "db is not initialized");
        } else {
            Resource r = mResourceDao.findByUrl(url);
            deleteByResource(r);
        }
    }

    public void deleteByName(String name) {
        GLog.d(TAG, "download delete " + name);
        if (!mDBIsInitialized) {
            GLog.e(TAG, "db is not initialized");
        } else {
            Resource r = mResourceDao.findByName(name);
            deleteByResource(r);
        }
    }

    /**
     * The matching is done inside ResourceDao. The log shows the key wrapped as "%key%". Each
     * match goes through deleteByResource, so raw rows among them are skipped.
     */
    public void deleteByNameIncludeSpecifiedkey(String key) {
        GLog.d(TAG, "download delete " + "%" + key + "%");
        if (!mDBIsInitialized) {
            GLog.e(TAG, "db is not initialized");
        } else {
            List<Resource> rs = mResourceDao.findByNameIncludeSpecifiedkey(key);
            for (Resource r : rs) {
                deleteByResource(r);
            }
        }
    }

    /**
     * Each row ResourceDao returns for the name goes through deleteByResource, so raw and missing
     * rows are ignored.
     */
    public void deleteByAmbiguousName(String name) {
        GLog.d(TAG, "download delete " + name);
        if (!mDBIsInitialized) {
            GLog.e(TAG, "db is not initialized");
        } else {
            List<Resource> rs = mResourceDao.findByAmbiguousName(name);
            for (Resource r : rs) {
                deleteByResource(r);
            }
        }
    }

    /**
     * Returns null when the database is not initialized and an empty array when no row is marked
     * "exist". Raw and downloaded names are both included.
     */
    public String[] getNameOfResources() {
        String[] names = null;
        if (!mDBIsInitialized) {
            GLog.e(TAG, "db is not initialized");
        } else {
            List<Resource> rs = mResourceDao.findByStatus("exist");
            names = new String[rs.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = new String(rs.get(i).getName());
            }
        }
        return names;
    }

    private void deleteByResource(Resource r) {
        if (r != null && "storage".equals(r.getStoredType())) {
            if ("exist".equals(r.getStatus())) {
                // delete file
                String uri = r.getUri();
                try {
                    File file = new File(new URI(uri));
                    file.delete();
                } catch (URISyntaxException e) {
                    GLog.printStackTrace(TAG, e);
                }
                final String name = r.getName();
                final String url = r.getOriginalFileUrl();
                mResourceDao.delete(r.getId());
                if (mDownloadObservable != null) {
                    DownloadData data = new DownloadData(DownloadData.TYPE_DELETED, url, 0, 0, 0, 0, null, 0, name);
                    mDownloadObservable.notifyObservers(data);
                }
                final OnResourceEventListener listener = mOnResourceEventListeners.get(url);
                if (listener != null) {
                    Core.runOnUiThread(new Runnable() {
                        public void run() {
                            listener.onDeleted(name);
                            mOnResourceEventListeners.remove(url);
                        }
                    });
                }
            } else {
                // cancel download
                String url = r.getOriginalFileUrl();
                mDownloadManager.delete(url);
            }
        }
    }

    /**
     * Observers always get the error first. The listener is removed after onErrorDownload only
     * when removeListener is true.
     */
    private void notifyError(final String url, final int reason, final boolean removeListener) {
        if (mDownloadObservable != null) {
            DownloadData data = new DownloadData(DownloadData.TYPE_ERROR, url, 0, 0, 0, 0, null, reason, null);
            mDownloadObservable.notifyObservers(data);
        }
        final OnResourceEventListener listener = mOnResourceEventListeners.get(url);
        if (listener != null) {
            Core.runOnUiThread(new Runnable() {
                public void run() {
                    listener.onErrorDownload(url, reason);
                    if (removeListener) {
                        mOnResourceEventListeners.remove(url);
                    }
                }
            });
        }
    }

    /**
     * Stays null until the first addDownloadObserver, so each notification site checks it. closeDB
     * sets it back to null, which also drops every observer added before.
     */
    private DownloadObservable mDownloadObservable = null;

    public void addDownloadObserver(Observer observer) {
        if (mDownloadObservable == null) {
            mDownloadObservable = new DownloadObservable();
        }
        mDownloadObservable.addObserver(observer);
    }

    /**
     * java.util.Observable notifies only when its changed flag is set. This override sets it on
     * each call, so every event reaches observers, on the calling thread.
     */
    private class DownloadObservable extends Observable {
        public void notifyObservers(Object arg) {
            setChanged();
            super.notifyObservers(arg);
            clearChanged();
        }
    }

    /**
     * One value type for all Observer events. Fields unused by a type are 0 or null.
     * TYPE_COMPLETED fills sizes, percent 100 and the uri. TYPE_ERROR fills the error reason, and
     * TYPE_DELETED fills the deleted name.
     */
    public static class DownloadData {
        public static final int TYPE_STARTED = 0;
        public static final int TYPE_PROGRESS = 1;
        public static final int TYPE_COMPLETED = 2;
        public static final int TYPE_PAUSED = 3;
        public static final int TYPE_RESUMED = 4;
        public static final int TYPE_ERROR = 5;
        public static final int TYPE_DELETED = 6;

        private int mType;
        private String mUrl;
        private long mDownloadedSize;
        private long mTotalSize;
        private long mPercent;
        private long mSpeed;
        private Uri mUri;
        private int mErrorReason;
        private String mDeletedName;

        public DownloadData(int type, String url, long downloadedSize, long totalSize, long percent, long speed, Uri uri, int errorReason,
                String deletedName) {
            mType = type;
            mUrl = url;
            mDownloadedSize = downloadedSize;
            mTotalSize = totalSize;
            mPercent = percent;
            mSpeed = speed;
            mUri = uri;
            mErrorReason = errorReason;
            mDeletedName = deletedName;
        }

        public int getType() {
            return mType;
        }

        public String getUrl() {
            return mUrl;
        }

        public long getDownloadedSize() {
            return mDownloadedSize;
        }

        public long getTotalSize() {
            return mTotalSize;
        }

        public long getPercent() {
            return mPercent;
        }

        public long getSpeed() {
            return mSpeed;
        }

        public Uri getUri() {
            return mUri;
        }

        public int getErrorReason() {
            return mErrorReason;
        }

        public String getDeletedName() {
            return mDeletedName;
        }
    }

    /**
     * All reasons are negative. DN_ERROR_OTHER covers error types that handleDownloadError does
     * not map and failures found in this class.
     */
    public final static int DN_ERROR_SPECIFIED_URL_IS_NOT_FOUND = -8;
    public final static int DN_ERROR_DOWNLOADING = -6;
    public final static int DN_ERROR_PAUSED = -7;
    public final static int DN_ERROR_SDCARD_NOT_MOUNTED = -5;
    public final static int DN_ERROR_NETWORK = -1;
    public final static int DN_ERROR_FILE_IS_ALREADY_EXIST = -2;
    public final static int DN_ERROR_NO_MEMORY = -3;
    public final static int DN_ERROR_IO = -4;
    public final static int DN_ERROR_OTHER = -9;

    /**
     * Each callback is posted to the UI thread, and its url is the exact string passed to
     * startDownload.
     */
    public interface OnResourceEventListener {
        public void onStartedDownload(String url);

        public void onProgressDownload(String url, long currentSize, long totalSize, long percent, long speed);

        public void onCompletedDownload(String url, long size, String name, Uri uri);

        public void onErrorDownload(String url, int reason);

        public void onPausedDownload(String url);

        public void onResumedDownalod(String url);

        public void onDeleted(String name);
    }

    /**
     * Called once on the UI thread after initDB's runnable sets the initialized flag.
     */
    public interface OnDatabaseEventListener {
        public void onPreparedDatabase();
    }

    /**
     * getStatus returns STATUS_NOT_EXIST both for unknown names and when the database is not
     * initialized.
     */
    public final static int STATUS_EXIST = 1;
    public final static int STATUS_NOT_EXIST = 2;
    public final static int STATUS_DOWNLOADING = 3;
    public final static int STATUS_PAUSED_DOWNLOAD = 4;
}
