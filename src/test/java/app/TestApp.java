package app;

import com.facebook.soloader.SoLoader;

/**
 * The application under Robolectric, which uses it in place of {@link App}: Fresco's native
 * libraries are not loaded on this host.
 */
public class TestApp extends App {

    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }

}
