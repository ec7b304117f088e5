package app.utils;

import android.content.Context;
import android.graphics.Typeface;

import bratania.android.underdogs.NonNull;

/**
 * Asset utilities.
 */
public final class Assets {

    /**
     * @param path the font's path in the assets.
     */
    @NonNull
    public static Typeface getTypeface(@NonNull Context context, @NonNull String path) {
        // Loads the font from the assets again on every call; nothing is cached here.
        return Typeface.createFromAsset(context.getAssets(), path);
    }

    private Assets() {
    }

}
