package net.talveren.asdk.core.downloader;

public class DownloadUtil {
    /**
     * The file name without its last extension ("a.b.png" gives "a.b"); a name without one is
     * returned whole. Downloaded resources are known by this name.
     */
    public static String getPreffix(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }
}
