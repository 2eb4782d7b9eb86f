package net.talveren.asdk.core.downloader;

import java.io.IOException;

/**
 * The file to download into already exists and the download is not forced.
 */
public class FileIsAlreadyExistException extends IOException {
    private static final long serialVersionUID = 1L;

    public FileIsAlreadyExistException(String message) {
        super(message);
    }
}
