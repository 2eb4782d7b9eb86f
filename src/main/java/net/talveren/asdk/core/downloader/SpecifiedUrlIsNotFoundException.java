package net.talveren.asdk.core.downloader;

import java.io.IOException;

/**
 * The server has no file at the URL.
 */
public class SpecifiedUrlIsNotFoundException extends IOException {
    private static final long serialVersionUID = 1L;

    public SpecifiedUrlIsNotFoundException(String message) {
        super(message);
    }
}
