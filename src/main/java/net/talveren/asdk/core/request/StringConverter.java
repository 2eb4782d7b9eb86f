package net.talveren.asdk.core.request;

/**
 * Gives a response body as the text it is.
 */
public class StringConverter {
    public String convert(String body) {
        return body;
    }
}
