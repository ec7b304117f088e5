/*
 * Takes RecyclerViewFragment through its three views: progress, empty text and list. A subclass
 * shows progress from onCreate, and an adapter with no cursor brings up the empty text. Swapping
 * the adapter's cursor then switches between the list and the empty text.
 */
package bratania.android.fad7.fragments;

import static app.SystemHelper.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.R;
import bratania.android.fad7.ActivityWithFragments;

@RunWith(RobolectricTestRunner.class)
public class RecyclerViewFragmentTest {

    /**
     * Shows its progress from {@link #onCreate}, before its view exists, as the app's lists do.
     */
    public static class ListFragment extends RecyclerViewFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Runs before the view exists, so the fragment must keep the text until its view is
            // made; the test checks that it shows once the activity is set up.
            showProgressBarWithText(R.string.recent);
        }
    }

    /**
     * A minimal cursor adapter: each item is a bare TextView and binding does nothing, since only
     * the switching of views is tested.
     */
    private static class Adapter extends RecyclerViewFragment.BaseCursorAdapter<RecyclerView.ViewHolder> {
        Adapter(Context context) {
            super(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new TextView(getContext())) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }
    }

    /**
     * Only View.VISIBLE counts as shown; INVISIBLE and GONE both count as hidden.
     */
    private static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void showsItsProgressTextThenTheEmptyTextOrTheList() {
        final ActivityWithFragments activity = Robolectric.buildActivity(ActivityWithFragments.class,
                new ActivityWithFragments.IntentBuilder(app(), ActivityWithFragments.class)
                        .setFragment(ListFragment.class, null).build()).setup().get();
        final ListFragment fragment = (ListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fad7__fragment_container);
        final View root = fragment.getView();
        assertTrue(shown(root, R.id.fad7__progress));
        assertEquals("Recent", ((TextView) root.findViewById(R.id.fad7__text__progress)).getText().toString());

        final Adapter adapter = new Adapter(activity);
        fragment.setAdapter(adapter);
        fragment.setEmptyText(R.string.favorites);
        fragment.hideProgressBar();
        // The adapter has no cursor yet, so hiding the progress shows the empty text, not the
        // list.
        assertTrue(!shown(root, R.id.fad7__progress) && !shown(root, R.id.fad7__recycler_view));
        assertTrue(shown(root, R.id.fad7__text__empty));
        assertEquals("Favorites", ((TextView) root.findViewById(R.id.fad7__text__empty)).getText().toString());

        final MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
        cursor.addRow(new Object[]{1});
        // One row is enough to swap the empty text for the list.
        adapter.changeCursor(cursor);
        assertTrue(shown(root, R.id.fad7__recycler_view) && !shown(root, R.id.fad7__text__empty));
        assertEquals(1, fragment.getRecyclerView().getAdapter().getItemCount());

        // Changing to null closes the old cursor and, with no items left, brings back the empty
        // text.
        adapter.changeCursor(null);
        assertTrue(cursor.isClosed());
        assertTrue(shown(root, R.id.fad7__text__empty));
    }

}
