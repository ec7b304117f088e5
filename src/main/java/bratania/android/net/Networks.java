package bratania.android.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import bratania.android.underdogs.NonNull;

/**
 * Network utilities. The checks need permission {@link android.Manifest.permission#ACCESS_NETWORK_STATE}.
 */
public final class Networks {

    /**
     * @return whether the device has a connected network.
     */
    public static boolean isNetworkAvailable(@NonNull Context context) {
        final NetworkInfo info = getActiveNetworkInfo(context);
        // Null when there is no active network.
        return info != null && info.isConnected();
    }//isNetworkAvailable()

    /**
     * @return whether the device is connected through Wi-Fi.
     */
    public static boolean isWifiEnabled(@NonNull Context context) {
        final NetworkInfo info = getActiveNetworkInfo(context);
        // Only the active network is checked: with Wi-Fi on but mobile data active, this is false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }//isWifiEnabled()

    /**
     * @return a new connection to the URL; its scheme must be {@code http} or {@code https}.
     */
    @NonNull
    public static HttpURLConnection openHttpConnection(@NonNull String url) throws IOException {
        // A URL whose scheme is not http or https throws a ClassCastException. The connection is
        // not yet opened when it is returned.
        return (HttpURLConnection) new URL(url).openConnection();
    }//openHttpConnection()

    private static NetworkInfo getActiveNetworkInfo(@NonNull Context context) {
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    private Networks() {
    }

}
