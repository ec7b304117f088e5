package bratania.android.underdogs;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Denotes that an element needs at least the given Android API level.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface Api {

    /**
     * The minimum API level, one of {@link android.os.Build.VERSION_CODES}.
     */
    int level();

}
