package app.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

/**
 * URI utilities.
 */
public final class URIs {

    /**
     * Queries the display name of an openable URI (a document's, for example).
     *
     * @return the display name, or {@code null} if the URI's provider gives none.
     */
    @Nullable
    public static CharSequence getOpenableUriDisplayName(@NonNull Context context, @NonNull Uri uri) {
        final Cursor cursor = context.getContentResolver()
                .query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        // ContentResolver.query() may return null, for example when the provider cannot be
        // reached.
        if (cursor == null) return null;
        try {
            // An empty cursor gives null. Index 0 is DISPLAY_NAME, the only projected column. The
            // finally closes the cursor on both paths.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }// getOpenableUriDisplayName()

    private URIs() {
    }

}
