package pellarex.android.facebook_ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

import com.facebook.ads.AdSettings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Helpers for Facebook's Audience Network SDK.
 */
public final class Fa {

    /**
     * Gets this device's id for {@link #addTestDeviceIds(Context, String...)}: the SHA-256 of its
     * Android id, in lower-case hexadecimal.
     *
     * @param context required to read the Android id
     *
     * @return the test device id.
     */
    @SuppressLint("HardwareIds")
    public static String getTestDeviceId(final Context context) {
        // ANDROID_ID can be null. String.valueOf turns it into the text "null", which is then
        // hashed like any other id.
        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            final StringBuilder result = new StringBuilder();
            // A 32-byte digest gives 64 hex characters. "%02x" formats a byte as unsigned and pads
            // it to two digits, so byte -1 gives "ff" and byte 5 gives "05".
            for (final byte b : MessageDigest.getInstance("SHA-256").digest(String.valueOf(androidId).getBytes(StandardCharsets.UTF_8)))
                result.append(String.format("%02x", b));
            return result.toString();
        } catch (final NoSuchAlgorithmException e) {
            // Every Java runtime has SHA-256.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Makes the given devices get test ads.
     *
     * @param context   the context of the app that shows the ads
     * @param deviceIds the devices' ids, as {@link #getTestDeviceId(Context)} gives them
     */
    public static void addTestDeviceIds(final Context context, final String... deviceIds) {
        // Only the ids are passed on; the context is not used.
        AdSettings.addTestDevices(Arrays.asList(deviceIds));
    }

    private Fa() {
    }
}
