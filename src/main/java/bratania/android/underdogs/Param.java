package bratania.android.underdogs;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Documents a key of an intent extra or argument bundle: its direction and the types of its value.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.FIELD)
public @interface Param {

    /**
     * The direction of a parameter.
     */
    enum Type {
        /**
         * Given by the caller.
         */
        INPUT,
        /**
         * Given back to the caller.
         */
        OUTPUT,
        /**
         * Both given by and given back to the caller.
         */
        IN_OUT
    }

    /**
     * The direction of the key; defaults to INPUT, given by the caller.
     */
    Type type() default Type.INPUT;

    /**
     * The classes its value may have; the default, an empty array, lists none.
     */
    Class<?>[] dataTypes() default {};

    /**
     * Whether the key must be present; keys are optional by default.
     */
    boolean required() default false;

}
