package bratania.android.simpleprovider.utils;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

/**
 * String utilities.
 */
public final class Strings {

    /**
     * Joins the string values of the given parts with single spaces, for SQL statements and selections. For example
     * {@code join("_id", '=', 5L)} gives {@code "_id = 5"}.
     */
    @NonNull
    public static String join(@NonNull Object... parts) {
        final StringBuilder result = new StringBuilder();
        for (final Object part : parts) {
            // The space goes only between parts, so there is no leading or trailing space, and no
            // parts gives "".
            if (result.length() > 0) result.append(' ');
            // A null part is appended as "null"; a char such as '=' is appended as the character
            // itself.
            result.append(part);
        }
        return result.toString();
    }// join()

    /**
     * @param trim whether to trim the result.
     * @return the string value of {@code s}, or {@code null} if it is {@code null}.
     */
    @Nullable
    public static String toString(@Nullable CharSequence s, boolean trim) {
        if (s == null) return null;
        // trim drops leading and trailing whitespace; " a " gives "a".
        return trim ? s.toString().trim() : s.toString();
    }// toString()

    private Strings() {
    }

}
