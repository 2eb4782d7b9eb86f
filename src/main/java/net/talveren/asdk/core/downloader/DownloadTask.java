package net.talveren.asdk.core.downloader;

import android.accounts.NetworkErrorException;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Downloads one URL into a file of the given directory named after the URL's last path segment.
 * The data goes to a ".download" file of this task's own beside it that is renamed once complete,
 * so a cancelled task leaves no file under the final name and does not touch a later task's file.
 * Progress is reported at most every PROGRESS_INTERVAL_MS and once at the end.
 */
public class DownloadTask implements Runnable {
    private static final int BUFFER_SIZE = 8192;
    private static final long PROGRESS_INTERVAL_MS = 100;

    private final URL mUrl;
    private final String mUrlString;
    private final String mFileDir;
    private final String mFileName;
    private final boolean mDownloadForce;
    private final DownloadTaskListener mListener;
    private volatile boolean mCancelled = false;
    private volatile long mProgress = 0;
    private volatile long mTotal = 0;
    private volatile long mSpeed = 0;
    private volatile TaskQueue<?> mQueue;

    public DownloadTask(Context context, String url, String fileDir, boolean downloadForce, DownloadTaskListener listener)
            throws MalformedURLException {
        mUrl = new URL(url);
        mUrlString = url;
        mFileDir = fileDir;
        mFileName = new File(mUrl.getPath()).getName();
        mDownloadForce = downloadForce;
        mListener = listener;
    }

    /** The key of the download: its file name without the extension. */
    public String getName() {
        return DownloadUtil.getPreffix(mFileName);
    }

    public String getUrl() {
        return mUrlString;
    }

    public String getFileDir() {
        return mFileDir;
    }

    public String getFilePath() {
        return new File(mFileDir, mFileName).getAbsolutePath();
    }

    public boolean getDownloadForceFlag() {
        return mDownloadForce;
    }

    public long getProgress() {
        return mProgress;
    }

    /** Bytes a second since the transfer began. */
    public long getSpeed() {
        return mSpeed;
    }

    public long getTotal() {
        return mTotal;
    }

    public long getPercent() {
        return mTotal > 0 ? mProgress * 100 / mTotal : 0;
    }

    /** Stops the download at its next read; the task reports nothing more. */
    public void cancel() {
        mCancelled = true;
    }

    /** Set by the queue that handed this task out; its place there is given back when run ends. */
    void setQueue(TaskQueue<?> queue) {
        mQueue = queue;
    }

    public void run() {
        try {
            if (mCancelled) {
                return;
            }
            mListener.preDownload(this);
            if (download()) {
                mListener.completeDownload(this);
            }
        } catch (Exception e) {
            if (!mCancelled) {
                mListener.errorDownload(this, e);
            }
        } finally {
            if (mQueue != null) {
                mQueue.runEnded();
            }
        }
    }

    /** Returns false when cancelled. */
    private boolean download() throws IOException, NetworkErrorException {
        File file = new File(mFileDir, mFileName);
        if (file.exists() && !mDownloadForce) {
            throw new FileIsAlreadyExistException(file.getPath() + " already exists");
        }
        HttpURLConnection connection = (HttpURLConnection) mUrl.openConnection();
        try {
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new SpecifiedUrlIsNotFoundException(mUrlString + " is not found");
            } else if (status / 100 != 2) {
                throw new NetworkErrorException("HTTP " + status + " for " + mUrlString);
            }
            mTotal = Math.max(connection.getContentLength(), 0);
            File dir = new File(mFileDir);
            dir.mkdirs();
            if (dir.getUsableSpace() < mTotal) {
                throw new NoMemoryException(mTotal + " bytes do not fit in " + mFileDir);
            }
            File part = File.createTempFile(mFileName + ".part", ".download", dir);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                long start = System.currentTimeMillis();
                long reported = start;
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (mCancelled) {
                        break;
                    }
                    out.write(buffer, 0, read);
                    mProgress += read;
                    long now = System.currentTimeMillis();
                    mSpeed = mProgress * 1000 / Math.max(now - start, 1);
                    if (now - reported >= PROGRESS_INTERVAL_MS) {
                        reported = now;
                        mListener.updateProcess(this);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (mCancelled) {
                part.delete();
                return false;
            }
            if (mTotal == 0) {
                mTotal = mProgress;
            }
            mListener.updateProcess(this);
            if (!part.renameTo(file)) {
                file.delete();
                if (!part.renameTo(file)) {
                    throw new IOException("cannot write " + file.getPath());
                }
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }
}
