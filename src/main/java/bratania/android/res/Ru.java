package bratania.android.res;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;

import bratania.android.underdogs.NonNull;

/**
 * Resource utilities.
 */
public final class Ru {

    /**
     * @param attr     a colour attribute of the context's theme, such as {@code R.attr.colorAccent}.
     * @param defColor the colour to use when the theme does not set the attribute.
     */
    public static int getAttrColor(@NonNull Context context, int attr, int defColor) {
        // One attribute asked, so its value is at index 0.
        final TypedArray attrs = context.obtainStyledAttributes(new int[]{attr});
        try {
            return attrs.getColor(0, defColor);
        } finally {
            // Recycled in finally, so the array is returned even when getColor throws.
            attrs.recycle();
        }
    }//getAttrColor()

    /**
     * @return the colour resource, in the context's theme.
     */
    public static int getColor(@NonNull Context context, int colorRes) {
        // ContextCompat resolves the colour with the context's theme on every API level.
        return ContextCompat.getColor(context, colorRes);
    }//getColor()

    private Ru() {
    }

}
