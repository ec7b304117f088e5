package app;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;

import pellarex.android.start_app_ads.StartAppAds;

import bratania.android.go.Go;
import bratania.android.underdogs.NonNull;

/**
 * The application.
 */
public class App extends Application {

    /**
     * Runs once per process, before any activity or service, so Fresco is started before any view
     * loads an image.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // StartApp's set-up also starts Fresco (its native ads' images); the app's own images need
        // Fresco without StartApp too.
        if (StartAppAds.isEnabled(this)) StartAppAds.setup(this);
        else Fresco.initialize(this);
    }//onCreate()

    /**
     * Makes a new logger for the given tag.
     */
    @NonNull
    public static Go newGo(@NonNull String tag) {
        return new Go(tag);
    }//newGo()

}
