package net.talveren.asdk.core.util;

import android.content.Context;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.TimeZone;

import net.talveren.asdk.core.GLog;

public class Util {
    private static final String TAG = Util.class.getSimpleName();

    /**
     * The digest that keys the encrypted consumer key and secret: SHA-256 of the package name.
     */
    public static byte[] getScrambleDigest(Context context) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(context.getPackageName().getBytes());
        } catch (NoSuchAlgorithmException e) {
            GLog.printStackTrace(TAG, e);
            return null;
        }
    }

    /**
     * Decodes nothing: the encrypted consumer configuration is not supported by this build, so it
     * gives null and the configuration's plain consumerKey and consumerSecret are to be used.
     */
    public static String decryptConsumer(byte[] digest, String encrypted) {
        GLog.e(TAG, "encrypted consumer key and secret are not supported");
        return null;
    }

    /** The setting skipLiteUserSSO: sign in as a lite user without trying single sign-on. */
    public static boolean shouldSkipLiteUserSSO() {
        return Boolean.parseBoolean(CoreData.get("skipLiteUserSSO", "false"));
    }

    /** The device's offset from UTC now, in minutes. */
    public static int timezoneOffsetMinutes() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
    }
}
