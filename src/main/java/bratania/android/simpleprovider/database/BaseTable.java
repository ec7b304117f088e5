package bratania.android.simpleprovider.database;

import bratania.android.simpleprovider.annotation.Column;

/**
 * A table whose rows have an integer id. A table may declare its own {@link #_ID} column, which then takes the place
 * of this one.
 */
public interface BaseTable {

    /**
     * "_id" is the column that item URIs select on and inserts name.
     */
    @Column(type = Column.Type.INTEGER, primaryKey = true)
    String _ID = "_id";

}
