package net.talveren.asdk.core.downloader;

/**
 * Callbacks of a DownloadTask, made on the thread that runs it. A cancelled task makes none.
 */
public interface DownloadTaskListener {
    void preDownload(DownloadTask task);

    void updateProcess(DownloadTask task);

    void completeDownload(DownloadTask task);

    void errorDownload(DownloadTask task, Throwable error);
}
