package bratania.android.simpleprovider;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The contract between a {@link SimpleProvider} and its clients: content URIs of its {@link Table}s, and the SQL that
 * creates them.
 */
public final class SimpleContract {

    /**
     * The value of a boolean query parameter that is set.
     */
    public static final String TRUE_AS_STRING = "1";

    /**
     * @param provider the provider, declared in the manifest.
     * @param table    a {@link Table} type of the provider.
     * @return {@code content://<authority>/<table>}.
     */
    @NonNull
    public static Uri getContentUri(@NonNull Context context, @NonNull Class<? extends SimpleProvider> provider,
                                    @NonNull Class<?> table) {
        // getAnnotation gives null for a type without Table, so such a type fails here.
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(SimpleProvider.getAuthorities(context, provider))
                .appendPath(table.getAnnotation(Table.class).value())
                .build();
    }// getContentUri()

    /**
     * @return {@code content://<authority>/<table>/<id>}, the URI of the row whose {@code _id} is {@code id}.
     * @see #getContentUri(Context, Class, Class)
     */
    @NonNull
    public static Uri getContentItemUri(@NonNull Context context, @NonNull Class<? extends SimpleProvider> provider,
                                        @NonNull Class<?> table, @NonNull Object id) {
        // The id's string value is used as it is; 42L gives .../table/42.
        return getContentUri(context, provider, table).buildUpon().appendPath(id.toString()).build();
    }// getContentItemUri()

    /**
     * Builds the SQL statement that creates a table (if it does not exist) with the {@link Column}s of {@code table}
     * and of its super-interfaces. Where a type and its super-interface declare a column of the same name, the type's
     * declaration wins.
     *
     * @param table     a {@link Table} type.
     * @param tableName the table's name, or {@code null} for the name that its {@link Table} gives.
     */
    @NonNull
    public static String buildSqlCreator(@NonNull Class<?> table, @Nullable String tableName) {
        // LinkedHashMap keeps the order in which getFields found the names, and that sets the
        // column order. Replacing a field keeps its name's first position.
        final Map<String, Field> columns = new LinkedHashMap<>();
        // getFields also returns public fields inherited from super-interfaces, which is how
        // BaseTable._ID reaches every table that extends it.
        for (final Field field : table.getFields()) {
            if (!field.isAnnotationPresent(Column.class)) continue;
            final String name;
            try {
                // The null receiver only works for static fields, and the cast requires a String
                // value.
                name = (String) field.get(null);
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException(field.toString(), e);
            }
            final Field other = columns.get(name);
            // A field replaces the one already kept only when it is declared in a subtype of that
            // one's type. A table's own _ID therefore wins over BaseTable's, whatever order
            // getFields lists them in. Between unrelated types, the first field found stays.
            if (other == null || other.getDeclaringClass().isAssignableFrom(field.getDeclaringClass()))
                columns.put(name, field);
        }

        final StringBuilder result = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(tableName != null ? tableName : table.getAnnotation(Table.class).value())
                .append(" (");
        String separator = "";
        for (final Map.Entry<String, Field> entry : columns.entrySet()) {
            final Column column = entry.getValue().getAnnotation(Column.class);
            result.append(separator).append(entry.getKey()).append(' ').append(column.type());
            if (column.primaryKey()) result.append(" PRIMARY KEY");
            if (column.notNull()) result.append(" NOT NULL");
            // Defaults are always numeric; defaultValueAsLong 0 gives "DEFAULT 0".
            if (column.hasDefaultValue()) result.append(" DEFAULT ").append(column.defaultValueAsLong());
            separator = ", ";
        }
        // Example: "CREATE TABLE IF NOT EXISTS t (_id INTEGER PRIMARY KEY, name TEXT NOT NULL)".
        return result.append(')').toString();
    }// buildSqlCreator()

    private SimpleContract() {
    }

}
