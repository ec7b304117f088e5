package bratania.android.simpleprovider;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;

import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTable;
import bratania.android.underdogs.CallSuper;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A content provider over one SQLite database, whose tables are the {@link Table} types nested in the provider's
 * class. Content URIs come from {@link SimpleContract}: {@code content://<authority>/<table>} for a table and
 * {@code content://<authority>/<table>/<id>} for its row of that {@code _id}.
 * <p>Query parameters (each one's name prefixed with {@code "8f0c7dd3-8671-464d-982e-fa8d93658938."}):</p>
 * <ul>
 * <li>{@code use_raw_sql} = {@link SimpleContract#TRUE_AS_STRING}: the URI's table is not used. A query runs its
 * selection as SQL; an update runs the {@code raw_sql} parameter, or else its selection, as one statement and
 * gives the number of changed rows; an insert runs the {@code raw_sql} parameter.</li>
 * <li>{@code raw_sql}: see above.</li>
 * <li>{@code replace} = {@link SimpleContract#TRUE_AS_STRING}: an insert replaces the row it conflicts with.</li>
 * <li>{@code limit}: the most rows that a query gives.</li>
 * </ul>
 * <p>A change notifies the URIs of all tables, since a query in raw SQL observed on one table may read others. A
 * batch runs in one transaction and notifies once, at its end.</p>
 */
public abstract class SimpleProvider extends ContentProvider {

    private static final String ID = "8f0c7dd3-8671-464d-982e-fa8d93658938";

    private static final String PARAM_USE_RAW_SQL = ID + ".use_raw_sql";
    private static final String PARAM_RAW_SQL = ID + ".raw_sql";
    private static final String PARAM_REPLACE = ID + ".replace";
    private static final String PARAM_LIMIT = ID + ".limit";

    /**
     * Table names to their types.
     */
    private final Map<String, Class<?>> tables = new HashMap<>();

    /**
     * Set on the thread that applies a batch, whose single notification comes at its end.
     */
    private final ThreadLocal<Boolean> applyingBatch = new ThreadLocal<>();

    private String authority;
    private SQLiteOpenHelper openHelper;

    /**
     * @return the authority that the manifest gives the provider.
     */
    @NonNull
    public static String getAuthorities(@NonNull Context context, @NonNull Class<? extends SimpleProvider> provider) {
        try {
            return context.getPackageManager().getProviderInfo(new ComponentName(context, provider), 0).authority;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException(provider.getName(), e);
        }
    }// getAuthorities()

    /**
     * @return the database's file name.
     */
    protected abstract String getDatabaseFileName();

    /**
     * @return the database's current version.
     */
    protected abstract int getDatabaseVersion();

    /**
     * Upgrades an existing database (in a transaction). A new database gets all tables at once.
     */
    @CallSuper
    protected void onDatabaseUpgrade(@NonNull SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public boolean onCreate() {
        // getClasses gives only public member classes, so only public nested Table types become
        // tables. A repeated table name keeps the last type.
        for (final Class<?> type : getClass().getClasses()) {
            final Table table = type.getAnnotation(Table.class);
            if (table != null) tables.put(table.value(), type);
        }
        // notifyChange builds table URIs from this authority.
        authority = getAuthorities(getContext(), getClass());
        // The helper's onCreate runs on the first getReadableDatabase or getWritableDatabase call,
        // not here. By then the tables map is already filled.
        openHelper = new SQLiteOpenHelper(getContext(), getDatabaseFileName(), null, getDatabaseVersion()) {

            @Override
            public void onCreate(SQLiteDatabase db) {
                // A new database gets every table in its current form, whatever its Table.since.
                // Only existing databases go through onDatabaseUpgrade.
                for (final Class<?> table : tables.values())
                    db.execSQL(SimpleContract.buildSqlCreator(table, null));
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                onDatabaseUpgrade(db, oldVersion, newVersion);
            }

        };
        return true;
    }// onCreate()

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        final SQLiteDatabase db = openHelper.getReadableDatabase();
        final Cursor result;
        // A raw query ignores the projection, sort order and limit. The URI only sets the
        // notification URI.
        if (isSet(uri, PARAM_USE_RAW_SQL))
            result = db.rawQuery(selection, selectionArgs);
        else {
            final String table = getTable(uri);
            // A null limit gives no LIMIT, and an empty default sort order adds no ORDER BY.
            result = db.query(table, projection, selectionOf(uri, selection), argsOf(uri, selectionArgs), null, null,
                    sortOrder != null ? sortOrder : tables.get(table).getAnnotation(Table.class).defaultSortOrder(),
                    uri.getQueryParameter(PARAM_LIMIT));
        }
        result.setNotificationUri(getContext().getContentResolver(), uri);
        return result;
    }// query()

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        final SQLiteDatabase db = openHelper.getWritableDatabase();
        final long id;
        if (isSet(uri, PARAM_USE_RAW_SQL)) {
            // A raw insert ignores the values and binds no arguments. executeInsert gives the last
            // inserted row id, or -1.
            final SQLiteStatement statement = db.compileStatement(uri.getQueryParameter(PARAM_RAW_SQL));
            try {
                id = statement.executeInsert();
            } finally {
                statement.close();
            }
        } else
            id = db.insertWithOnConflict(getTable(uri), BaseTable._ID, values,
                    isSet(uri, PARAM_REPLACE) ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_NONE);
        notifyChange();
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }// insert()

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = openHelper.getWritableDatabase();
        final int result;
        if (isSet(uri, PARAM_USE_RAW_SQL)) {
            final String rawSql = uri.getQueryParameter(PARAM_RAW_SQL);
            final SQLiteStatement statement = db.compileStatement(rawSql != null ? rawSql : selection);
            try {
                statement.bindAllArgsAsStrings(selectionArgs);
                result = statement.executeUpdateDelete();
            } finally {
                statement.close();
            }
        } else
            result = db.update(getTable(uri), values, selectionOf(uri, selection),
                    argsOf(uri, selectionArgs));
        // Notifications are sent only when rows changed.
        if (result > 0) notifyChange();
        return result;
    }// update()

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        final int result = openHelper.getWritableDatabase().delete(getTable(uri),
                selectionOf(uri, selection), argsOf(uri, selectionArgs));
        if (result > 0) notifyChange();
        return result;
    }// delete()

    /**
     * Applies the operations in one transaction: all of them or none.
     */
    @NonNull
    @Override
    public ContentProviderResult[] applyBatch(@NonNull ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        final SQLiteDatabase db = openHelper.getWritableDatabase();
        final ContentProviderResult[] result;
        // The flag is set before super.applyBatch because every operation calls insert, update or
        // delete on this same thread. Those calls must skip their own notifications.
        applyingBatch.set(Boolean.TRUE);
        db.beginTransaction();
        try {
            // An exception from any operation skips setTransactionSuccessful, so endTransaction
            // rolls back the whole batch. The notification below is then never sent.
            result = super.applyBatch(operations);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            // The flag is removed in finally, so a failed batch does not leave a reused thread
            // suppressing later notifications.
            applyingBatch.remove();
        }
        // This runs after the flag is cleared, so it notifies once per successful batch, even when
        // no row changed.
        notifyChange();
        return result;
    }// applyBatch()

    private void notifyChange() {
        // Inside a batch this returns at once; applyBatch notifies at its end.
        if (applyingBatch.get() != null) return;
        final ContentResolver resolver = getContext().getContentResolver();
        for (final String table : tables.keySet())
            resolver.notifyChange(new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority)
                    .appendPath(table).build(), null);
    }// notifyChange()

    /**
     * @return the name of the URI's table.
     */
    @NonNull
    private String getTable(@NonNull Uri uri) {
        // A URI with no path gives null, which is never a key, so it is rejected too.
        final String result = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
        if (!tables.containsKey(result)) throw new IllegalArgumentException("Unknown table: " + uri);
        return result;
    }

    private static boolean isSet(@NonNull Uri uri, @NonNull String param) {
        // Only exactly "1" counts; "true" is not set.
        return SimpleContract.TRUE_AS_STRING.equals(uri.getQueryParameter(param));
    }

    /**
     * @return the selection, limited to the row of an item URI.
     */
    private static String selectionOf(@NonNull Uri uri, String selection) {
        // Any second path segment makes this an item URI. Segments after it are ignored.
        if (uri.getPathSegments().size() < 2) return selection;
        final String result = BaseTable._ID + "=?";
        // Example: "name=?" gives "_id=? AND (name=?)". The parentheses keep an OR in the caller's
        // selection from escaping the id test.
        return TextUtils.isEmpty(selection) ? result : result + " AND (" + selection + ')';
    }

    /**
     * @return the selection's arguments, after the id of an item URI.
     */
    private static String[] argsOf(@NonNull Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 2) return selectionArgs;
        final ArrayList<String> result = new ArrayList<>();
        // The id goes first to match the "_id=?" that selectionOf puts first. Example: table/7
        // with ["x"] gives ["7", "x"].
        result.add(uri.getPathSegments().get(1));
        if (selectionArgs != null) result.addAll(Arrays.asList(selectionArgs));
        return result.toArray(new String[result.size()]);
    }

}
