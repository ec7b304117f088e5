package bratania.android.simpleprovider.database;

/**
 * A table whose rows keep times (of updates, of plays, of days...) in their own columns.
 */
public interface BaseTimingTable extends BaseTable {
}
