package dik.arch;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

/**
 * A view model that holds a {@link Cursor} of the {@link ContentResolver}: see {@link #cursor}.
 */
public class AcuVm extends AndroidViewModel {

    /**
     * The queries of all models run one after another on this thread, so each model delivers its
     * results in the order of its parameters. The thread does not keep a host JVM running.
     */
    private static final Executor QUERIES = Executors.newSingleThreadExecutor(runnable -> {
        final Thread result = new Thread(runnable, AcuVm.class.getName());
        result.setDaemon(true);
        return result;
    });

    /**
     * The cursor of the query set by its {@code setParams()}.
     */
    @NonNull
    public final CursorLiveData cursor;

    public AcuVm(@NonNull Application application) {
        super(application);
        cursor = new CursorLiveData(application.getContentResolver());
    }

    /**
     * Queries the {@link ContentResolver} off the main thread while it has active observers: when
     * they become active, when its parameters change and when the data under its URI changes.
     * Each result is a fresh cursor (or {@code null} when the query failed) that the observer owns
     * and closes; it goes to one observer only and never again to a later one.
     */
    public static final class CursorLiveData extends LiveData<Cursor> {

        private final ContentResolver contentResolver;
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Called through the main-thread handler, so query() reads the parameters on the main
         * thread.
         */
        private final ContentObserver contentObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                query();
            }
        };

        /**
         * The observers given, and the ones registered for them, which pass on only cursors not
         * delivered yet.
         */
        private final Map<Observer<Cursor>, Observer<Cursor>> deliveries = new HashMap<>();
        /**
         * The last cursor handed to any observer; the same cursor is never handed out twice.
         */
        private Cursor delivered;

        private Uri uri;
        private String[] projection;
        private String selection;
        private String[] selectionArgs;
        private String sortOrder;

        private CursorLiveData(@NonNull ContentResolver contentResolver) {
            this.contentResolver = contentResolver;
        }

        /**
         * Sets the parameters of the query, as of {@link ContentResolver#query}, and runs it if
         * there are active observers.
         *
         * @param uri the URI, or {@code null} to keep the current one.
         * @return this.
         */
        @NonNull
        public CursorLiveData setParams(@Nullable Uri uri, @Nullable String[] projection, @Nullable String selection,
                                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
            final boolean active = hasActiveObservers();
            // The content observer is unregistered and registered again because the URI may
            // change.
            if (active) onInactive();
            // A null URI keeps the current one, but the other parameters are always replaced,
            // nulls included.
            if (uri != null) this.uri = uri;
            this.projection = projection;
            this.selection = selection;
            this.selectionArgs = selectionArgs;
            this.sortOrder = sortOrder;
            if (active) onActive();
            return this;
        }

        /**
         * Sets the parameters of the query, keeping the projection.
         *
         * @see #setParams(Uri, String[], String, String[], String)
         */
        @NonNull
        public CursorLiveData setParams(@Nullable Uri uri, @Nullable String selection,
                                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
            return setParams(uri, projection, selection, selectionArgs, sortOrder);
        }

        @Override
        public void observe(@NonNull LifecycleOwner owner, @NonNull Observer<Cursor> observer) {
            // The same observer always gets the same delivery, so observing it again registers
            // nothing new.
            Observer<Cursor> delivery = deliveries.get(observer);
            if (delivery == null) {
                delivery = cursor -> {
                    // A cursor already delivered, e.g. when a second observer becomes active, is
                    // skipped; a null result always passes.
                    if (cursor != null && cursor == delivered) return;
                    // Recorded before the call, as the observer owns the cursor from then on and
                    // may close it.
                    delivered = cursor;
                    observer.onChanged(cursor);
                };
                deliveries.put(observer, delivery);
            }
            super.observe(owner, delivery);
        }

        @Override
        public void removeObserver(@NonNull Observer<Cursor> observer) {
            // Called with an observer given, or by LiveData with a delivery when its owner is
            // destroyed.
            for (Iterator<Map.Entry<Observer<Cursor>, Observer<Cursor>>> i = deliveries.entrySet().iterator(); i.hasNext(); ) {
                final Map.Entry<Observer<Cursor>, Observer<Cursor>> entry = i.next();
                // Matches the given observer or its delivery, since LiveData removes deliveries
                // itself.
                if (entry.getKey() == observer || entry.getValue() == observer) {
                    i.remove();
                    super.removeObserver(entry.getValue());
                    // An observer has one entry at most, so the search ends at the first match.
                    return;
                }
            }
        }

        @Override
        protected void onActive() {
            // Without a URI there is nothing to observe or query.
            if (uri == null) return;
            // true: changes to URIs under this one notify as well.
            contentResolver.registerContentObserver(uri, true, contentObserver);
            query();
        }

        @Override
        protected void onInactive() {
            contentResolver.unregisterContentObserver(contentObserver);
        }

        private void query() {
            // Copied on the main thread so that a later setParams() does not change a query
            // already queued.
            final Uri uri = this.uri;
            final String[] projection = this.projection;
            final String selection = this.selection;
            final String[] selectionArgs = this.selectionArgs;
            final String sortOrder = this.sortOrder;
            QUERIES.execute(() -> {
                Cursor result;
                try {
                    result = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
                } catch (RuntimeException e) {
                    Log.e(AcuVm.class.getName(), String.valueOf(e), e);
                    result = null;
                }
                final Cursor cursor = result;
                // setValue() must run on the main thread, hence the post.
                handler.post(() -> setValue(cursor));
            });
        }

    }

}
