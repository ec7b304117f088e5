package app;

import android.app.Application;

import bratania.android.go.Go;
import bratania.android.underdogs.NonNull;

/**
 * The application.
 */
public class App extends Application {

    /**
     * Makes a new logger for the given tag.
     */
    @NonNull
    public static Go newGo(@NonNull String tag) {
        return new Go(tag);
    }//newGo()

}
