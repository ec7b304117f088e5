package app.services;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateUtils;

import app.R;

import bratania.android.underdogs.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

/**
 * The app's web service: the server that {@link Api3} and the older HTTP API talk to, as the
 * resources {@code radio_web_service__*} set it.
 */
public final class RadioWebService {

    /**
     * How long a connection to the older HTTP API waits for the server, to connect and then for
     * each read.
     */
    private static final int TIMEOUT_MS = (int) (30 * DateUtils.SECOND_IN_MILLIS);

    /**
     * The web service's server.
     */
    public static final class Server {

        private final boolean useApi3;
        private final String host;
        private final int port;
        private final String scheme;
        private final String username;
        private final char[] password;
        private final String uriPathForRegions;
        private final String uriPathForRadios;
        private final String uriPathForAds;
        private final String paramForCountryCode;
        private final String paramForRegionId;
        private final String dateFormat;

        private Server(@NonNull Resources resources) {
            // Every getServer call reads these again into a new Server, and nothing is cached
            // between calls.
            useApi3 = resources.getBoolean(R.bool.radio_web_service__use_api_3);
            host = resources.getString(R.string.radio_web_service__host);
            port = resources.getInteger(R.integer.radio_web_service__port);
            scheme = resources.getString(R.string.radio_web_service__scheme);
            username = resources.getString(R.string.radio_web_service__username);
            // getPassword hands out this same array, so a caller that overwrites it changes this
            // Server's password too.
            password = resources.getString(R.string.radio_web_service__password).toCharArray();
            uriPathForRegions = resources.getString(R.string.radio_web_service__uri_path_for_regions);
            uriPathForRadios = resources.getString(R.string.radio_web_service__uri_path_for_radios);
            uriPathForAds = resources.getString(R.string.radio_web_service__uri_path_for_ads);
            paramForCountryCode = resources.getString(R.string.radio_web_service__param_for_country_code);
            paramForRegionId = resources.getString(R.string.radio_web_service__param_for_region_id);
            dateFormat = resources.getString(R.string.radio_web_service__date_format);
        }

        /**
         * @return {@code true} if the server speaks API-3 ({@link Api3}), {@code false} for the
         * older HTTP API.
         */
        public boolean useApi3() {
            return useApi3;
        }

        @NonNull
        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }

        /**
         * @return the older HTTP API's scheme.
         */
        @NonNull
        public String getScheme() {
            return scheme;
        }

        @NonNull
        public String getUsername() {
            return username;
        }

        @NonNull
        public char[] getPassword() {
            return password;
        }

        /**
         * @return the older HTTP API's path of the regions.
         */
        @NonNull
        public String getUriPathForRegions() {
            return uriPathForRegions;
        }

        /**
         * @return the older HTTP API's path of a region's radios.
         */
        @NonNull
        public String getUriPathForRadios() {
            return uriPathForRadios;
        }

        /**
         * @return the older HTTP API's path of the ad settings.
         */
        @NonNull
        public String getUriPathForAds() {
            return uriPathForAds;
        }

        /**
         * @return the older HTTP API's query parameter for the country code.
         */
        @NonNull
        public String getParamForCountryCode() {
            return paramForCountryCode;
        }

        /**
         * @return the older HTTP API's query parameter for the region id.
         */
        @NonNull
        public String getParamForRegionId() {
            return paramForRegionId;
        }

        /**
         * @return the pattern ({@link java.text.SimpleDateFormat}) of the dates that the server
         * gives.
         */
        @NonNull
        public String getDateFormat() {
            return dateFormat;
        }

        /**
         * Loads the trust store of this server: a key store holding the server's certificate
         * (raw resource {@code radio_web_service__certificate}).
         */
        @NonNull
        public KeyStore loadKeyStore(@NonNull Context context) throws IOException {
            final InputStream certificate = context.getResources().openRawResource(R.raw.radio_web_service__certificate);
            try {
                // load(null, null) sets up an empty key store. Without it setCertificateEntry
                // throws a KeyStoreException.
                final KeyStore result = KeyStore.getInstance(KeyStore.getDefaultType());
                result.load(null, null);
                // The server's host is the alias. Only the first certificate in the raw resource
                // is read, so the store holds exactly one entry.
                result.setCertificateEntry(host, CertificateFactory.getInstance("X.509").generateCertificate(certificate));
                return result;
            } catch (GeneralSecurityException e) {
                // Security errors are wrapped so that callers handle a single exception type.
                throw new IOException(e);
            } finally {
                // Closed in every case, including when the certificate can't be parsed.
                certificate.close();
            }
        }//loadKeyStore()

        @Override
        public String toString() {
            // Host and port only, such as "<host>:8080" for port 8080.
            return String.format("%s:%d", host, port);
        }

    }

    /**
     * Builds the server from the settings.
     */
    public static final class ServerFactory {

        @NonNull
        public static Server getServer(@NonNull Context context) {
            return new Server(context.getResources());
        }//getServer()

        private ServerFactory() {
            // Nothing here
        }

    }

    /**
     * Sets up a connection to the older HTTP API of the server.
     *
     * @return the connection.
     */
    @NonNull
    public static HttpURLConnection setupConnection(@NonNull Server server, @NonNull HttpURLConnection connection) {
        // 30 * 1000 = 30 000 ms for the connect and again for each read. A stalled server then
        // fails with a timeout instead of blocking the caller.
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection;
    }//setupConnection()

    private RadioWebService() {
        // Nothing here
    }

}
