/*
 * Wraps the static factories of ContentProviderOperation so that batch code can make insert,
 * update and delete builders, the latter two optionally with a whole-SQL selection, plus a fresh
 * list to collect the built operations in.
 */
package bratania.android.simpleprovider.utils;

import android.content.ContentProviderOperation;
import android.net.Uri;

import bratania.android.underdogs.NonNull;

import java.util.ArrayList;

/**
 * Shortcuts for building {@link ContentProviderOperation}s. Selections are given as whole SQL, without arguments.
 */
public final class CPOBuilder {

    @NonNull
    public static ContentProviderOperation.Builder newInsert(@NonNull Uri uri) {
        return ContentProviderOperation.newInsert(uri);
    }

    @NonNull
    public static ContentProviderOperation.Builder newUpdate(@NonNull Uri uri) {
        return ContentProviderOperation.newUpdate(uri);
    }

    @NonNull
    public static ContentProviderOperation.Builder newUpdate(@NonNull Uri uri, String selection) {
        // The selection arguments are null, so any value the selection tests must be written into
        // it as a literal, for example one quoted with SQLite.escape.
        return newUpdate(uri).withSelection(selection, null);
    }

    @NonNull
    public static ContentProviderOperation.Builder newDelete(@NonNull Uri uri) {
        return ContentProviderOperation.newDelete(uri);
    }

    @NonNull
    public static ContentProviderOperation.Builder newDelete(@NonNull Uri uri, String selection) {
        // As with updates, no arguments are passed, so placeholders in the selection would have
        // nothing bound to them.
        return newDelete(uri).withSelection(selection, null);
    }

    /**
     * @return a new list to collect operations in.
     */
    @NonNull
    public static ArrayList<ContentProviderOperation> newOperations() {
        return new ArrayList<>();
    }

    /**
     * Private because the class only holds static methods.
     */
    private CPOBuilder() {
    }

}
