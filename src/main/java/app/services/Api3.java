/*
 * Sends single requests to an API-3 server over TLS, opening a new connection for each request.
 * Each public method first rejects servers whose useApi3() is false. It then opens a socket with
 * makeSocket and builds a JSON object through makeAuth, which holds the credentials, a method code
 * and a request id. The request adds its own fields and writes the object with sendContent as a
 * length-prefixed frame. GET requests hand the socket's input stream to the caller, who reads the
 * answer and closes it, which also closes the socket; the two POST requests close the socket
 * themselves.
 */
package app.services;

import android.content.Context;

import app.utils.AppSettings;

import bratania.android.underdogs.NonNull;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for API-3.
 */
public final class Api3 {

    /**
     * Keys of the JSON request object: every request carries auth, method and id, and the other
     * keys appear only where a request adds them.
     */
    public static final String REQUEST_PARAM_AUTH = "auth";
    public static final String REQUEST_PARAM_METHOD = "method";
    public static final String REQUEST_PARAM_ID = "id";

    public static final String REQUEST_PARAM_COUNTRY_CODE = "country_code";
    public static final String REQUEST_PARAM_INCLUDE_SPECIAL_REGIONS = "include_special_regions";
    /**
     * Request ids are written as plain numbers in the id field; the keys declared next to an id
     * are the ones its request adds.
     */
    public static final byte REQUEST_ID_REGIONS = 0;

    /**
     * Method codes for the method field: the GET requests below return a response stream, while
     * the POST requests send their frame and then close the socket.
     */
    public static final byte REQUEST_METHOD_GET = 0;
    public static final byte REQUEST_METHOD_POST = 1;
    public static final byte REQUEST_METHOD_DELETE = 2;

    public static final String REQUEST_PARAM_REGION_ID = "region_id";
    public static final byte REQUEST_ID_REGION_STATIONS = 1;

    public static final byte REQUEST_ID_PDR = 2;
    public static final String REQUEST_PARAM_RADIO_ID = "radio_id";
    public static final String REQUEST_PARAM_STREAM_ID = "stream_id";

    public static final byte REQUEST_ID_INCREMENTING_STREAM_PLAY = 9;

    public static final byte REQUEST_ID_PODCASTS = 3;

    public static final byte REQUEST_ID_PODCAST_EPISODES = 4;
    public static final String REQUEST_PARAM_PODCAST_ID = "podcast_id";

    public static final byte REQUEST_ID_AD_SETTINGS = 5;

    public static final byte REQUEST_ID_CACHES = 6;
    public static final byte REQUEST_ID_STATISTICS = 7;

    /**
     * Holds the TLS socket factory once it is built. The first makeSocket call fills it, and it is
     * then reused for every server, so the key store of the server on that first call decides
     * trust for all later connections.
     */
    private static final AtomicReference<SSLSocketFactory> SOCKET_FACTORY = new AtomicReference<>();

    /**
     * Returns a TLS socket connected to the server's host and port, building the shared factory
     * first if none exists yet. Server certificates are checked against the trust managers made
     * from the server's key store. Checked algorithm and key store errors are rethrown as
     * IOException, so callers handle a single exception type.
     */
    @NonNull
    private static Socket makeSocket(@NonNull Context context, @NonNull RadioWebService.Server server) throws IOException {
        SSLSocketFactory factory = SOCKET_FACTORY.get();
        if (factory == null) {
            final KeyStore trustStore = server.loadKeyStore(context);
            final TrustManagerFactory tmf;
            try {
                tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(trustStore);
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(e);
            } catch (KeyStoreException e) {
                throw new IOException(e);
            }

            final SSLContext sslCtx;
            try {
                sslCtx = SSLContext.getInstance("TLS");
                sslCtx.init(null, tmf.getTrustManagers(), null);
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(e);
            } catch (KeyManagementException e) {
                throw new IOException(e);
            }
            factory = sslCtx.getSocketFactory();
            // If another thread stored a factory first, the one just built is dropped and the
            // stored one is used, so all callers share a single factory.
            if (!SOCKET_FACTORY.compareAndSet(null, factory))
                factory = SOCKET_FACTORY.get();
        }

        return factory.createSocket(server.getHost(), server.getPort());
    }//makeSocket()

    /**
     * Writes one frame: a two-byte big-endian length, then the bytes. A 40-byte JSON body goes out
     * as 0x00 0x28 followed by those 40 bytes. writeShort keeps only the low 16 bits of the
     * length, so a body must stay under 65536 bytes.
     */
    private static void sendContent(@NonNull Socket socket, @NonNull byte[] content) throws IOException {
        final DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        dos.writeShort(content.length);
        dos.write(content);
        // The flush pushes out whatever the buffer still holds. The stream is left open because
        // closing it would close the socket before the response is read.
        dos.flush();
    }//sendContent()

    /**
     * Starts every request object. auth is the user name and password joined by a colon, so user u
     * with password p gives "u:p", and method and id are stored as numbers. A JSONException is
     * rethrown as IOException, like the other request errors.
     */
    @NonNull
    private static JSONObject makeAuth(@NonNull RadioWebService.Server server, byte method, byte id) throws IOException {
        try {
            final JSONObject result = new JSONObject();
            result.put(REQUEST_PARAM_AUTH, String.format("%s:%s", server.getUsername(), new String(server.getPassword())));
            result.put(REQUEST_PARAM_METHOD, method);
            result.put(REQUEST_PARAM_ID, id);
            return result;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }//makeAuth()

    @NonNull
    public static InputStream requestRegions(@NonNull Context context, @NonNull RadioWebService.Server server) throws IOException {
        // This check runs before any connection is made, so a non-API-3 server never gets a socket
        // opened.
        if (!server.useApi3())
            throw new IOException(String.format("Server '%s' doesn't use API-3", server));

        final Socket socket = makeSocket(context, server);

        final JSONObject json = makeAuth(server, REQUEST_METHOD_GET, REQUEST_ID_REGIONS);
        try {
            // The country code is read from the app settings on every call, and special regions
            // are always requested.
            json.put(REQUEST_PARAM_COUNTRY_CODE, AppSettings.getWebServiceCountryCode(context));
            json.put(REQUEST_PARAM_INCLUDE_SPECIAL_REGIONS, true);
        } catch (JSONException e) {
            throw new IOException(e);
        }

        sendContent(socket, json.toString().getBytes());

        return socket.getInputStream();
    }//requestRegions()

    @NonNull
    public static InputStream requestRegionStations(@NonNull Context context, @NonNull RadioWebService.Server server, long regionId)
            throws IOException {
        if (!server.useApi3())
            throw new IOException(String.format("Server '%s' doesn't use API-3",
                    server));

        final Socket socket = makeSocket(context, server);

        final JSONObject json = makeAuth(server, REQUEST_METHOD_GET, REQUEST_ID_REGION_STATIONS);
        try {
            json.put(REQUEST_PARAM_COUNTRY_CODE, AppSettings.getWebServiceCountryCode(context));
            json.put(REQUEST_PARAM_REGION_ID, regionId);
        } catch (JSONException e) {
            throw new IOException(e);
        }

        sendContent(socket, json.toString().getBytes());

        return socket.getInputStream();
    }//requestRegionStations()

    /**
     * Posts a PDR with the channel id under radio_id and the stream id under stream_id. No answer
     * is read: the socket is closed as soon as the frame has been flushed.
     */
    public static void sendPdr(@NonNull Context context, @NonNull RadioWebService.Server server, long channelId, long streamId)
            throws IOException {
        if (!server.useApi3())
            throw new IOException(String.format("Server '%s' doesn't use API-3",
                    server));

        final Socket socket = makeSocket(context, server);

        final JSONObject json = makeAuth(server, REQUEST_METHOD_POST, REQUEST_ID_PDR);
        try {
            json.put(REQUEST_PARAM_COUNTRY_CODE, AppSettings.getWebServiceCountryCode(context));
            json.put(REQUEST_PARAM_RADIO_ID, channelId);
            json.put(REQUEST_PARAM_STREAM_ID, streamId);
        } catch (JSONException e) {
            throw new IOException(e);
        }

        sendContent(socket, json.toString().getBytes());
        socket.close();
    }//sendPdr()

    public static void incrementStreamPlay(@NonNull Context context, @NonNull RadioWebService.Server server, long radioId)
            throws IOException {
        if (!server.useApi3())
            throw new IOException(String.format("Server '%s' doesn't use API-3",
                    server));

        // A radio id of -1 means no socket is opened and nothing is sent. The API-3 check above
        // still runs first and throws for a server that does not use API-3.
        if (radioId != -1L) {
            final Socket socket = makeSocket(context, server);

            final JSONObject json = makeAuth(server, REQUEST_METHOD_POST, REQUEST_ID_INCREMENTING_STREAM_PLAY);
            try {
                json.put(REQUEST_PARAM_COUNTRY_CODE, AppSettings.getWebServiceCountryCode(context));
                json.put(REQUEST_PARAM_RADIO_ID, radioId);
            } catch (JSONException e) {
                throw new IOException(e);
            }

            sendContent(socket, json.toString().getBytes());
            socket.close();
        }
    }//incrementStreamPlay()

    @NonNull
    public static InputStream requestPodcasts(@NonNull Context context, @NonNull RadioWebService.Server server) throws IOException {
        if (!server.useApi3())
            throw new IOException(String.format("Server '%s' doesn't use API-3", server));

        final Socket socket = makeSocket(context, server);

        final JSONObject json = makeAuth(server, REQUEST_METHOD_GET, REQUEST_ID_PODCASTS);
        try {
            json.put(REQUEST_PARAM_COUNTRY_CODE, AppSettings.getWebServiceCountryCode(context));
        } catch (JSONException e) {
            throw new IOException(e);
        }

        sendContent(socket, json.toString().getBytes());

        return socket.getInputStream();
    }//requestPodcasts()

    @NonNull
    public static InputStream requestPodcastEpisodes(@NonNull Context context, @NonNull RadioWebService.Server server, long podcastId)
            throws IOException {
        if (!server.useApi3())
            throw new IOException(String.format("Server '%s' doesn't use API-3", server));

        final Socket socket = makeSocket(context, server);

        final JSONObject json = makeAuth(server, REQUEST_METHOD_GET, REQUEST_ID_PODCAST_EPISODES);

        try {
            // Besides the auth fields, this request carries only the podcast id.
            json.put(REQUEST_PARAM_PODCAST_ID, podcastId);
        } catch (JSONException e) {
            throw new IOException(e);
        }

        sendContent(socket, json.toString().getBytes());

        return socket.getInputStream();
    }//requestPodcastEpisodes()

    @NonNull
    public static InputStream requestAdSettings(@NonNull Context context, @NonNull RadioWebService.Server server)
            throws IOException {
        if (!server.useApi3())
            throw new IOException(String.format("Server '%s' doesn't use API-3",
                    server));

        final Socket socket = makeSocket(context, server);

        // Ad settings need no fields beyond auth, method and id.
        final JSONObject json = makeAuth(server, REQUEST_METHOD_GET, REQUEST_ID_AD_SETTINGS);

        sendContent(socket, json.toString().getBytes());

        return socket.getInputStream();
    }//requestAdSettings()

    private Api3() {
        // Nothing here
    }

}
