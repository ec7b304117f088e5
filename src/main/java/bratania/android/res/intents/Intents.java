package bratania.android.res.intents;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import bratania.android.underdogs.NonNull;

/**
 * Utilities for {@link Intent}s.
 */
public final class Intents {

    /**
     * Keeps the grant on the data URI of an intent returned by the document picker across restarts.
     *
     * @param data  the intent returned by the picker.
     * @param flags the grants to keep ({@link Intent#FLAG_GRANT_READ_URI_PERMISSION} and/or
     *              {@link Intent#FLAG_GRANT_WRITE_URI_PERMISSION}); only those that the intent carries are taken.
     * @see android.content.ContentResolver#takePersistableUriPermission(android.net.Uri, int)
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void takePersistableUriPermission(@NonNull Context context, @NonNull Intent data, int flags) {
        // Only the grants that both the caller asks for and the intent carries are kept. For
        // example, READ | WRITE asked with only READ on the intent keeps READ.
        context.getContentResolver().takePersistableUriPermission(data.getData(), data.getFlags() & flags);
    }//takePersistableUriPermission()

    /**
     * Only static helpers; no instances.
     */
    private Intents() {
    }

}
