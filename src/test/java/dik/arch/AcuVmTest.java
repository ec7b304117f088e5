/*
 * Checks AcuVm's cursor, an observable value that queries a content provider with the params it is
 * given. It hands observers a new cursor when the params change, when data under its URI changes
 * and when it is observed again. EchoProvider answers with what it was asked, so each cursor's row
 * shows which URI and selection produced it.
 */
package dik.arch;

import static app.SystemHelper.app;
import static app.SystemHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AcuVmTest {

    /**
     * Answers each query with one row: the URI and the selection it was asked with.
     */
    public static class EchoProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // One row with two columns, so row() can read both with getString.
            final MatrixCursor result = new MatrixCursor(new String[]{"uri", "selection"});
            result.addRow(new Object[]{uri, selection});
            return result;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Reads "uri selection" from the first row; EchoProvider always returns exactly one row.
     */
    private static String row(Cursor cursor) {
        cursor.moveToFirst();
        return cursor.getString(0) + " " + cursor.getString(1);
    }

    @Test
    public void cursorDeliversAFreshCursorForItsParamsAndAfterDataChanges() {
        // Registered under the authority the test URI uses, so the content resolver sends its
        // queries here.
        Robolectric.setupContentProvider(EchoProvider.class, "test.acu_vm");
        final Uri uri = Uri.parse("content://test.acu_vm/channels");
        final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final AcuVm model = ViewModelProviders.of(activity).get(AcuVm.class);
        final List<Cursor> received = new ArrayList<>();
        final Observer<Cursor> observer = received::add;

        // The params are URI, projection, selection, selection args and sort order; the selection
        // "a" comes back in the row.
        model.cursor.setParams(uri, null, "a", null, null).observe(activity, observer);
        assertTrue(waitFor(() -> received.size() == 1, 5000));
        assertEquals(uri + " a", row(received.get(0)));

        // Leaves out the URI, yet the row still shows the same URI with selection "b", so the
        // earlier URI is kept.
        model.cursor.setParams(null, "b", null, null);
        assertTrue(waitFor(() -> received.size() == 2, 5000));
        assertEquals(uri + " b", row(received.get(1)));

        // A change on a child of the URI, ".../channels/1", is enough to query again with the
        // current params, giving a third cursor.
        app().getContentResolver().notifyChange(Uri.withAppendedPath(uri, "1"), null);
        assertTrue(waitFor(() -> received.size() == 3, 5000));
        assertEquals(uri + " b", row(received.get(2)));

        // Observed again, it does not hand over the cursor it gave before, but a fresh one.
        model.cursor.removeObserver(observer);
        model.cursor.observe(activity, observer);
        assertTrue(waitFor(() -> received.size() == 4, 5000));
        // Each cursor is a new object, including the one delivered after observing again.
        for (int i = 1; i < received.size(); i++) assertNotSame(received.get(i - 1), received.get(i));
    }

}
