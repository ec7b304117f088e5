package bratania.android.simpleprovider.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a type nested in a {@link bratania.android.simpleprovider.SimpleProvider} as one of its tables. Its columns
 * are the {@link Column} fields of the type and of its super-interfaces.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {

    /**
     * The table's name, which is also the path of its content URI.
     */
    String value();

    /**
     * The sort order used by queries that give none; empty for none.
     */
    String defaultSortOrder() default "";

    /**
     * The database version that brought this table.
     */
    int since() default 1;

}
