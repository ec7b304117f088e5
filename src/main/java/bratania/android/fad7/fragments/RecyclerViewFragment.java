package bratania.android.fad7.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bratania.android.fad7.Fad7;
import bratania.android.fad7.R;
import bratania.android.fad7.utils.Views;
import bratania.android.underdogs.LayoutRes;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

/**
 * A fragment that shows a list: a {@link RecyclerView}, a progress bar with a text, and a text
 * for an empty list. Its state can be set before its view exists.
 */
public class RecyclerViewFragment extends Fad7 {

    /**
     * Null until onCreateView. Until then updateViews does nothing and the setters only store
     * state.
     */
    private RecyclerView recyclerView;
    private View progressView;
    private TextView textProgress;
    private TextView textEmpty;

    /**
     * Kept in fields so that setters called before the view exists take effect when it is made.
     */
    private RecyclerView.Adapter adapter;
    private CharSequence emptyText;
    private CharSequence progressText;
    private boolean progressShown;

    /**
     * Only onChanged is handled, so only notifyDataSetChanged refreshes the visibility. Item-range
     * notifications do not.
     */
    private final RecyclerView.AdapterDataObserver adapterDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateViews();
        }
    };

    /**
     * @return the layout, which holds the views of {@code fad7__fragment__recycler_view} with their
     * ids.
     */
    @LayoutRes
    protected int getLayoutResourceId() {
        // The layout must hold all four ids used in onCreateView, or the calls on those views
        // throw.
        return R.layout.fad7__fragment__recycler_view;
    }

    @NonNull
    protected RecyclerView.LayoutManager newLayoutManager() {
        return new LinearLayoutManager(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached, since the fragment manager or the dialog adds the view.
        final View result = inflater.inflate(getLayoutResourceId(), container, false);
        recyclerView = Views.findById(result, R.id.fad7__recycler_view);
        progressView = Views.findById(result, R.id.fad7__progress);
        textProgress = Views.findById(result, R.id.fad7__text__progress);
        textEmpty = Views.findById(result, R.id.fad7__text__empty);
        // A new layout manager for every view, since one cannot serve two RecyclerViews.
        recyclerView.setLayoutManager(newLayoutManager());
        recyclerView.setAdapter(adapter);
        updateViews();
        return result;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setAdapter(@Nullable RecyclerView.Adapter adapter) {
        // The old adapter stops calling updateViews. Passing the same adapter again re-registers
        // it once.
        if (this.adapter != null) this.adapter.unregisterAdapterDataObserver(adapterDataObserver);
        this.adapter = adapter;
        if (adapter != null) adapter.registerAdapterDataObserver(adapterDataObserver);
        if (recyclerView != null) recyclerView.setAdapter(adapter);
        updateViews();
    }

    /**
     * Sets the text shown while the list is empty and no progress shows.
     */
    public void setEmptyText(int resId) {
        // getText needs the fragment to be attached.
        setEmptyText(getText(resId));
    }

    public void setEmptyText(@Nullable CharSequence text) {
        emptyText = text;
        updateViews();
    }

    /**
     * Shows the progress bar with the given text, in place of the list and the empty text.
     */
    public void showProgressBarWithText(int resId) {
        progressText = getText(resId);
        progressShown = true;
        updateViews();
    }

    public void hideProgressBar() {
        progressShown = false;
        updateViews();
    }

    private void updateViews() {
        if (recyclerView == null) return;
        // No adapter counts as an empty list.
        final boolean empty = adapter == null || adapter.getItemCount() == 0;
        progressView.setVisibility(progressShown ? View.VISIBLE : View.GONE);
        // The text is set even while hidden, so it is ready when the progress shows.
        textProgress.setText(progressText);
        recyclerView.setVisibility(!progressShown && !empty ? View.VISIBLE : View.GONE);
        // The empty text shows only when it is not null.
        textEmpty.setVisibility(!progressShown && empty && emptyText != null ? View.VISIBLE : View.GONE);
        textEmpty.setText(emptyText);
    }

    /**
     * An adapter of the rows of a cursor. It owns its cursor.
     */
    public abstract static class BaseCursorAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

        private final Context context;
        private Cursor cursor;

        public BaseCursorAdapter(@NonNull Context context) {
            this.context = context;
        }

        @NonNull
        public Context getContext() {
            return context;
        }

        @Nullable
        public Cursor getCursor() {
            return cursor;
        }

        /**
         * Shows the rows of the new cursor and closes the old one.
         */
        public void changeCursor(@Nullable Cursor cursor) {
            final Cursor old = this.cursor;
            this.cursor = cursor;
            // Passing the current cursor again does not close it. Passing null closes the old one
            // and leaves an empty list.
            if (old != null && old != cursor) old.close();
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // No cursor means no items.
            return cursor == null ? 0 : cursor.getCount();
        }

    }

}
