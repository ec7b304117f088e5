package bratania.android.simpleprovider.utils;

import android.database.DatabaseUtils;

import bratania.android.underdogs.NonNull;

/**
 * SQLite utilities.
 */
public final class SQLite {

    /**
     * Makes a SQL string literal of {@code s}: it comes back in single quotes, with its own quotes doubled.
     */
    @NonNull
    public static String escape(@NonNull String s) {
        // Example: it's gives 'it''s'.
        return DatabaseUtils.sqlEscapeString(s);
    }

    private SQLite() {
    }

}
