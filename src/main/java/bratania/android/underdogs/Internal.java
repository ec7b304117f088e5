package bratania.android.underdogs;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Denotes that an element is meant for internal use only, even if it is visible outside.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface Internal {
}
