package net.talveren.asdk.core.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.TimeZone;

import net.talveren.asdk.core.GLog;

public class Util {
    private static final String TAG = Util.class.getSimpleName();

    /** A copy of the bitmap with its corners rounded (radius an eighth of its shorter side). */
    public static Bitmap createRoundedCornerBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        float radius = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 8f;
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }

    /**
     * The vibration pattern of local notifications from the setting vibratePattern (milliseconds,
     * comma-separated: off, on, off, ...); null when it is not set or the app may not vibrate.
     */
    public static long[] getVibrateConfiguration(Context context) {
        String setting = CoreData.get("vibratePattern");
        if (setting == null || context.checkCallingOrSelfPermission(Manifest.permission.VIBRATE)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        String[] parts = setting.split(",");
        long[] pattern = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            pattern[i] = Long.parseLong(parts[i].trim());
        }
        return pattern;
    }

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
