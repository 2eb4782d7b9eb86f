package net.talveren.asdk.api.downloader;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.concurrent.ConcurrentHashMap;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.concurrent.TaskExecutorFactory;
import net.talveren.asdk.core.downloader.DownloadTask;
import net.talveren.asdk.core.downloader.DownloadTaskListener;
import net.talveren.asdk.core.downloader.FileIsAlreadyExistException;
import net.talveren.asdk.core.downloader.NoMemoryException;
import net.talveren.asdk.core.downloader.SpecifiedUrlIsNotFoundException;
import net.talveren.asdk.core.downloader.TaskQueue;

/**
 * This class controls downloading.
 * <p>
 */
public class DownloadManager {
    /**
     * Event type of downloading. (Unit:DownloadManger.AddedItem)
     */
    public static final int EVENT_ADDED = 1;
    /**
     * Event type of downloading. (Unit:DownloadManger.Completed)
     */
    public static final int EVENT_COMPLETED = 2;
    /**
     * Event type of downloading. (Unit:nothing)
     */
    public static final int EVENT_PAUSED = 3;
    /**
     * Event type of downloading. (Unit:nothing)
     */
    public static final int EVENT_RESUMED = 4;
    /**
     * Event type of downloading. (Unit:nothing)
     */
    public static final int EVENT_DELETED = 5;
    /**
     * Event type of downloading. (Unit:DownloadManger.Progress)
     */
    public static final int EVENT_PROGRESS = 6;
    /**
     * Event type of downloading. (Unit:DownloadManger.ErrorInfo)
     */
    public static final int EVENT_ERROR = 7;

    private static final String TAG = DownloadManager.class.getSimpleName();

    /**
     * The limit is a static constant, so it is already set when this instance field is initialised
     * even though it is declared below.
     */
    private TaskQueue<DownloadTask> mTaskQueue = new TaskQueue<DownloadTask>(MAX_DOWNLOAD_CONNECTION_NUM);
    private DownloadRequestThread mDownloadThread;
    private OnDownloadEventListener mDownloadListener;
    /**
     * Keyed by the exact URL string. A URL is in at most one of the two maps: addTask rejects it
     * if present in either, pause and resume move it between them, and delete removes it. Task
     * callbacks update these maps too, hence the concurrent maps.
     */
    private ConcurrentHashMap<String, DownloadTask> mDownloadTasks;
    private ConcurrentHashMap<String, DownloadTask> mPausedDownloadTasks;
    private Context mContext;
    private File mStoragePathBase;

    public interface OnDownloadEventListener {
        void onEvent(int eventType, String url, Object data);
    }

    /**
     * Maximum of simultaneous downloading.
     */
    private static final int MAX_DOWNLOAD_CONNECTION_NUM = 5;

    /**
     * The request thread starts here and only here. Once finalizeDownload stops it, this manager
     * does not start another one.
     */
    public DownloadManager(Context context, boolean saveInternalStorage) {
        mContext = context;
        if (saveInternalStorage) {
            mStoragePathBase = mContext.getFilesDir();
        } else {
            // without permission, we can't read or write the external storage, but can write privately.
            mStoragePathBase = mContext.getExternalFilesDir(null /* type */);
        }
        mDownloadThread = new DownloadRequestThread(mTaskQueue);
        mDownloadThread.start();
        mDownloadTasks = new ConcurrentHashMap<String, DownloadTask>();
        mPausedDownloadTasks = new ConcurrentHashMap<String, DownloadTask>();
    }

    /**
     * Default constructor, file is saved to external storage(SD card).<br>
     * 
     * @param context
     */
    public DownloadManager(Context context) {
        this(context, false /* saveInternalStorage */);
    }

    /**
     * Set the OnDownloadEvent listener.<br>
     * The following cases call onEvent method. <br>
     * 1. When downloading is added.(EVENT_ADDED) <br>
     * 2. When downloading is completed.(EVENT_COMPLETED) <br>
     * 3. When downloading is paused.(EVENT_PAUSED) <br>
     * 4. When downloading is resumed.(EVENT_RESUMED) <br>
     * 5. When downloading is deleted.(EVENT_DELETED) <br>
     * 6. When downloading is progressed.(EVENT_PROGRESS) <br>
     * 7. When downloading is errored.(EVENT_ERROR) <br>
     * 
     * @param listener
     */
    public void setDownloadEventListener(OnDownloadEventListener listener) {
        mDownloadListener = listener;
    }

    /**
     * Add DownloadTask to queue.<br>
     * 
     * @param url
     */
    public void addTask(String url) {
        addTask(url, null);
    }

    /**
     * Add DownloadTask to queue.<br>
     * 
     * @param url
     * @param fileName appended to the storage base path to form the download directory.
     */
    public void addTask(String url, String fileName) {
        addTask(url, fileName, false);
    }

    /**
     * Add DownloadTask to queue.<br>
     * 
     * @param url
     * @param fileName appended to the storage base path to form the download directory; ignored if empty.
     * @param downloadForce forces downloading when specified true. It doesn't check file existence if true is specified.
     */
    public void addTask(String url, String fileName, boolean downloadForce) {
        // fileName names a subdirectory, not the file. For example, base "B" with fileName "x"
        // gives the directory "B/x", and an empty or null fileName uses "B" itself.
        String fileDir = mStoragePathBase.getPath();
        if (!TextUtils.isEmpty(fileName)) {
            fileDir += File.separator + fileName;
        }
        // A second add for a URL already downloading is not queued. It is reported as an
        // EVENT_ERROR with TYPE_DOWNLOADING_ERROR.
        if (mDownloadTasks.containsKey(url)) {
            GLog.d(TAG, "already downloading");
            String msg = "downloading " + url;
            ErrorInfo errorInfo = new ErrorInfo(ErrorInfo.TYPE_DOWNLOADING_ERROR, msg);
            notifyDownloadEvent(EVENT_ERROR, url, errorInfo);
        } else if (mPausedDownloadTasks.containsKey(url)) {
            GLog.d(TAG, "already requested pause");
            String msg = "downloading " + url;
            ErrorInfo errorInfo = new ErrorInfo(ErrorInfo.TYPE_PAUSED_ERROR, msg);
            notifyDownloadEvent(EVENT_ERROR, url, errorInfo);
        } else {
            try {
                DownloadTask task = newDownloadTask(url, fileDir, downloadForce);
                // The task goes into the map before it is queued, so a completion or error
                // callback from its run finds it there.
                mDownloadTasks.put(url, task);
                AddedItem addedItem = new AddedItem(task.getName());
                notifyDownloadEvent(EVENT_ADDED, url, addedItem);
                GLog.d(TAG, "addTask : " + url);
                mTaskQueue.putTask(task);
            } catch (MalformedURLException e) {
                GLog.printStackTrace(TAG, e);
            }
        }
    }

    /**
     * Pause downloading.<br>
     * Task which is paused is not regarded as task in mTaskQueue.
     * Call resume after this method if you need resuming.
     * @param url
     */
    public void pause(String url) {
        // Pausing cancels the running task and parks a new, unstarted task for the same URL,
        // directory and force flag. resume runs that new task.
        DownloadTask task = mDownloadTasks.get(url);
        if (task != null) {
            boolean downloadForce = task.getDownloadForceFlag();
            task.cancel();
            try {
                String fileDir = task.getFileDir();
                // Removed before the replacement is built, so if newDownloadTask throws, the URL
                // ends up in neither map.
                mDownloadTasks.remove(url);
                task = newDownloadTask(url, fileDir, downloadForce);
                mPausedDownloadTasks.put(url, task);
                notifyDownloadEvent(EVENT_PAUSED, url, null);
                GLog.d(TAG, "pause : " + url);
            } catch (MalformedURLException e) {
                GLog.printStackTrace(TAG, e);
            }
        }
    }

    /**
     * Resume paused downloading.<br>
     * 
     * @param url
     */
    public void resume(String url) {
        DownloadTask task = mPausedDownloadTasks.get(url);
        if (task != null) {
            mPausedDownloadTasks.remove(url);
            // As in addTask, the task goes into the map before it runs, so a completion or error
            // callback from its run finds it there.
            mDownloadTasks.put(url, task);
            // A resumed task goes straight to the executor, not through mTaskQueue and the request
            // thread.
            TaskExecutorFactory
                    .getTaskExecutor(2)
                    .execute(task);
            notifyDownloadEvent(EVENT_RESUMED, url, null);
            GLog.d(TAG, "resume : " + url);
        }
    }

    /**
     * Delete task.<br>
     * 
     * @param url
     */
    public void delete(String url) {
        DownloadTask task = mDownloadTasks.get(url);

        // An active task is cancelled first. A paused one was never started, so it is only
        // dropped. An unknown URL does nothing and sends no event.
        if (task != null) {
            task.cancel();
            mDownloadTasks.remove(url);
            notifyDownloadEvent(EVENT_DELETED, url, null);
            GLog.d(TAG, "delete : " + url);
        } else if (mPausedDownloadTasks.containsKey(url)) {
            task = mPausedDownloadTasks.get(url);
            mPausedDownloadTasks.remove(url);
            notifyDownloadEvent(EVENT_DELETED, url, null);
            GLog.d(TAG, "delete : " + url);
        }

        if (task != null) {
            // Also taken out of the queue in case the request thread has not picked it up yet.
            mTaskQueue.removeTask(task);
        }
    }

    /**
     * Delete all tasks.<br>
     * 
     */
    public void deleteAll() {
        // delete removes entries while these loops run; ConcurrentHashMap iterators allow that
        // without ConcurrentModificationException.
        for (String url : mDownloadTasks.keySet()) {
            delete(url);
        }

        for (String url : mPausedDownloadTasks.keySet()) {
            delete(url);
        }
    }

    /**
     * Return downloading.<br>
     * 
     * @param url
     * @return true : downloading.<br>
     *         false : not downloading.
     */
    public boolean downloading(String url) {
        return mDownloadTasks.containsKey(url);
    }
    
    /**
     * Return downloading paused<br>
     * @param url
     * @return true : downloading is paused .<br>
     *         false : not paused.
     */
    public boolean pausedDownloading(String url) {
        return mPausedDownloadTasks.containsKey(url);
    }
    
    /**
     * Finalize downloading.<br>
     * Downloading queue and thread are cleared.<br>
     */
    public void finalizeDownload() {
        // Stops the request thread and drops queued tasks that have not started. Tasks already
        // handed to the executor are not cancelled here; deleteAll does that.
        mDownloadThread.requestFinish();
        mTaskQueue.removeAll();
    }

    private DownloadTask newDownloadTask(String url, String fileDir, boolean downloadForce) throws MalformedURLException {
        // Each task gets its own listener bound to this manager, so its callbacks update this
        // manager's maps and queue.
        DownloadTaskListener listener = new DownloadTaskListener() {
            @Override
            public void preDownload(DownloadTask task) {
                // nothing
            }

            @Override
            public void updateProcess(DownloadTask task) {
                String url = task.getUrl();
                Progress progress = new Progress(
                        task.getProgress(),
                        task.getSpeed(),
                        task.getTotal(),
                        task.getPercent());
                notifyDownloadEvent(EVENT_PROGRESS, url, progress);
            }

            @Override
            public void completeDownload(DownloadTask task) {
                String url = task.getUrl();
                // Removing the URL from mDownloadTasks lets the same URL be added again after
                // completion.
                Completed compItem = new Completed(task.getTotal(), task.getFilePath());
                notifyDownloadEvent(EVENT_COMPLETED, url, compItem);
                mDownloadTasks.remove(url);
                mTaskQueue.notifyComplete();
                GLog.d(TAG, "complete : " + url);
            }

            @Override
            public void errorDownload(DownloadTask task, Throwable error) {
                // A callback with a null error is ignored entirely, and the task stays in its map.
                if (error != null) {
                    String url = task.getUrl();
                    if (mDownloadTasks.containsKey(url)) {
                        task.cancel();
                        mDownloadTasks.remove(url);
                    } else if (mPausedDownloadTasks.containsKey(url)) {
                        // cancel is not be needed
                        mPausedDownloadTasks.remove(url);
                    }
                    mTaskQueue.removeTask(task);
                    String msg = error.getMessage();
                    // The specific exception types are tested before IOException, so any of them
                    // that subclass IOException keep their own error type.
                    int type = ErrorInfo.TYPE_OTHER_ERROR;
                    if (error instanceof NetworkErrorException) {
                        type = ErrorInfo.TYPE_NETWORK_ERROR;
                    } else if (error instanceof FileIsAlreadyExistException) {
                        type = ErrorInfo.TYPE_FILE_IS_ALREADY_EXIST_ERROR;
                    } else if (error instanceof NoMemoryException) {
                        type = ErrorInfo.TYPE_NO_MEMORY_ERROR;
                    } else if (error instanceof SpecifiedUrlIsNotFoundException) {
                        type = ErrorInfo.TYPE_SPECIFIED_URL_IS_NOT_FOUND;
                    } else if (error instanceof IOException) {
                        type = ErrorInfo.TYPE_IO_ERROR;
                    }
                    ErrorInfo errorInfo = new ErrorInfo(type, msg);
                    notifyDownloadEvent(EVENT_ERROR, url, errorInfo);
                    GLog.d(TAG, "error : " + url + ", message : " + errorInfo.mMessage);
                }
            }
        };

        return new DownloadTask(mContext, url, fileDir, downloadForce, listener);
    }

    /**
     * Events are delivered on the UI thread, so listeners may touch views. With no listener set,
     * the event is dropped; events are not replayed later.
     */
    private void notifyDownloadEvent(final int eventType, final String url, final Object data) {
        if (mDownloadListener != null) {
            Core.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDownloadListener.onEvent(eventType, url, data);
                }
            });
        }
    }

    /**
     * Takes tasks from the shared queue and hands them to the executor until finalizeDownload asks
     * it to stop.
     */
    private class DownloadRequestThread extends Thread {
        private TaskQueue<DownloadTask> mTaskQueue;
        /**
         * volatile so that a requestFinish call from another thread is seen by the loop.
         */
        private volatile boolean mFinishRequested = false;

        public DownloadRequestThread(TaskQueue<DownloadTask> taskQueue) {
            mTaskQueue = taskQueue;
        }

        @Override
        public void run() {
            try {
                // requestFinish also interrupts, so an interrupt-aware wait inside getTask ends
                // instead of waiting for the next task. Any exception ends the loop silently.
                while (!mFinishRequested) {
                    DownloadTask task = mTaskQueue.getTask();
                    if (task != null) {
                        TaskExecutorFactory
                                .getTaskExecutor(2)
                                .execute(task);
                        String url = task.getUrl();
                        GLog.d(TAG, "execute task url : " + url);
                    }
                }
            } catch (Exception e) {
                // do nothing.
            } finally {
                GLog.d(TAG, "download request thread is finished.");
                // Runs on every exit, so queued tasks that were never started are discarded once
                // the thread ends.
                mTaskQueue.removeAll();
            }
        }

        public void requestFinish() {
            mFinishRequested = true;
            interrupt();
        }
    }

    /**
     * Error information passed with EVENT_ERROR.
     */
    public final static class ErrorInfo {
        /**
         * Network error.
         */
        public static final int TYPE_NETWORK_ERROR = 1;
        /**
         * File exist error.
         */
        public static final int TYPE_FILE_IS_ALREADY_EXIST_ERROR = 2;
        /**
         * Memory exceeded error.
         */
        public static final int TYPE_NO_MEMORY_ERROR = 3;
        /**
         * I/O error.
         */
        public static final int TYPE_IO_ERROR = 4;
        /**
         * Already downloading error.
         */
        public static final int TYPE_DOWNLOADING_ERROR = 5;
        /**
         * Mainly, already requested pause error.
         */
        public static final int TYPE_PAUSED_ERROR = 6;
        /**
         * URL is not found error.
         */
        public static final int TYPE_SPECIFIED_URL_IS_NOT_FOUND = 7;
        /**
         * Other error.
         */
        public static final int TYPE_OTHER_ERROR = 8;

        private int mType;
        private String mMessage;

        /**
         * Package-private, so only code in this package creates instances, and type is one of the
         * TYPE_ constants above.
         */
        ErrorInfo(int type, String message) {
            mType = type;
            mMessage = message;
        }

        /**
         * Get a download error type.
         * 
         * @return one of following values. <br>
         *         TYPE_NETWORK_ERROR <br>
         *         TYPE_FILE_IS_ALREADY_EXIST_ERROR <br>
         *         TYPE_NO_MEMORY_ERROR <br>
         *         TYPE_IO_ERROR <br>
         *         TYPE_DOWNLOADING_ERROR <br>
         *         TYPE_PAUSED_ERROR <br>
         *         TYPE_SPECIFIED_URL_IS_NOT_FOUND<br>
         *         TYPE_OTHER_ERROR <br>
         */
        public int getType() {
            return mType;
        }

        /**
         * Get a error message.
         * 
         * @return error message.
         */
        public String getMessage() {
            return mMessage;
        }
    }

    /**
     * Event type of download completes. (Unit:DownloadManger.Completed)
     */
    public final static class Completed {
        private long mTotal;
        private String mAbsolutePath;

        Completed(long total, String absPath) {
            mTotal = total;
            mAbsolutePath = absPath;
        }

        /**
         * Get a download file size.
         * 
         * @return file size.
         */
        public long getTotal() {
            return mTotal;
        }

        /**
         * Get a ablsolute path of downloaded file.
         * 
         * @return absolute path.
         */
        public String getAbsolutePath() {
            return mAbsolutePath;
        }
    }

    /**
     * Event type of download process. (Unit:DownloadManger.Progress)
     */
    public final static class Progress {
        private long mProgress;
        private long mSpeed;
        private long mTotal;
        private long mPercent;

        Progress(long progress, long speed, long total, long percent) {
            mProgress = progress;
            mSpeed = speed;
            mTotal = total;
            mPercent = percent;
        }

        /**
         * Get a downloaded size of file.
         * 
         * @return downloaded size.
         */
        public long getProgress() {
            return mProgress;
        }

        /**
         * Get a download speed.
         * 
         * @return download speed.
         */
        public long getSpeed() {
            return mSpeed;
        }

        /**
         * Get a file size.
         * 
         * @return file size.
         */
        public long getTotal() {
            return mTotal;
        }

        /**
         * Get a downloaded percent of file size.
         * 
         * @return downloaded percent.
         */
        public long getPercent() {
            return mPercent;
        }
    }

    /**
     * Event type of download process. (Unit:DownloadManger.AddedItem)
     */
    public final static class AddedItem {
        private String mName;

        AddedItem(String name) {
            mName = name;
        }

        /**
         * Get a file name.
         * 
         * @return file name.
         */
        public String getName() {
            return mName;
        }
    }

}
