package net.talveren.asdk.core.request.helper;

import java.util.Arrays;
import java.util.Locale;

import net.talveren.asdk.core.request.BaseClient;

public class MethodHelper {
    /** The index of the method (any case) in BaseClient.methods, or -1. */
    public static int parseString(String method) {
        return Arrays.asList(BaseClient.methods).indexOf(method.toUpperCase(Locale.US));
    }
}
