package net.talveren.asdk.core.util;

/**
 * Thrown when an object cannot be turned into its serialized form or back.
 */
public class ObjectSerializerException extends Exception {
    private static final long serialVersionUID = 1L;

    public ObjectSerializerException(Throwable cause) {
        super(cause);
    }
}
