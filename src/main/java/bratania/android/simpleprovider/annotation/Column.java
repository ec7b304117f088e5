package bratania.android.simpleprovider.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a {@code static final String} field of a {@link Table} type as a column; the field's value is the column's
 * name.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {

    /**
     * SQLite column types.
     */
    enum Type {
        INTEGER,
        TEXT
    }

    /**
     * The type is appended by its name, so the SQL says INTEGER or TEXT.
     */
    Type type();

    boolean notNull() default false;

    /**
     * If {@code true}, the column gets {@link #defaultValueAsLong()} as its default value.
     */
    boolean hasDefaultValue() default false;

    /**
     * This is used only when hasDefaultValue is set, which tells a default of 0 apart from no
     * default.
     */
    long defaultValueAsLong() default 0;

    boolean primaryKey() default false;

}
