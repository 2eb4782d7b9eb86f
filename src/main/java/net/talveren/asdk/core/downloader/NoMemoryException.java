package net.talveren.asdk.core.downloader;

import java.io.IOException;

/**
 * The storage has less free space than the file needs.
 */
public class NoMemoryException extends IOException {
    private static final long serialVersionUID = 1L;

    public NoMemoryException(String message) {
        super(message);
    }
}
