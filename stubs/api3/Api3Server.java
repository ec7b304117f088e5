/*
 * Stand-in for the app's web service, API-3 (not served here): a small TLS server on this machine
 * for app.services.Api3. A request is a two-byte big-endian length and a JSON object
 * {"auth": "user:password", "method": 0 GET | 1 POST, "id": n, ...}; the server answers in JSON,
 * then closes the connection. It serves from its data file, stubs/api3/data.json:
 *   0 regions: {"data": [{"id", "name", "radios": "<count of its radios>"}, ...]}, with the
 *     most-listened region {"id": -99, "radios": "<count>"} when "include_special_regions" is true;
 *   1 a region's radios ("region_id"): {"data": [{"id", "name", "dial", "url", "type", "region_id",
 *     "created_at", "updated_at", "streamings": [{"stream_id", "url", "type"}], "listened_times"}]};
 *     for region -99 the radios played at least once, the most listened first;
 *   2 a play report ("radio_id", "stream_id") and 9 a play ("radio_id"): counted in the radio's
 *     listened_times, no answer;
 *   3 podcasts: {"data": [{"id", "title", "image"}]};
 *   4 a podcast's episodes ("podcast_id"): {"data": [{"id", "podcast_id", "title", "published_at",
 *     "url", "image"}]};
 *   5 the ad settings: one JSON object.
 * Dates are "yyyy-MM-dd HH:mm:ss". Its key is stubs/api3/server.p12 (password "api3-stand-in"),
 * whose certificate the app trusts (res/raw/radio_web_service__certificate.pem). It runs from the
 * project's folder: as its own program (see README.md) or in-process through start(port).
 */
package api3;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Api3Server implements Closeable {

    /** The port of the app's setting radio_web_service__port. */
    private static final int DEFAULT_PORT = 48443;
    private static final String FOLDER = "stubs/api3/";
    private static final char[] KEY_PASSWORD = "api3-stand-in".toCharArray();
    /** How long a client may take to send its request. */
    private static final int REQUEST_TIMEOUT_MS = 10000;

    private final JsonObject data;
    private final ServerSocket serverSocket;
    /** Plays and play reports of each radio; used by the serving thread only. */
    private final Map<Long, Integer> listenedTimes = new HashMap<>();

    /**
     * Starts a server on the port (0 for a free one) that serves on a thread of its own until it
     * is closed.
     */
    public static Api3Server start(int port) throws IOException, GeneralSecurityException {
        final Api3Server server = new Api3Server(port);
        final Thread thread = new Thread(server::serve, "Api3Server");
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        final Api3Server server = new Api3Server(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("API-3 stand-in on localhost:" + server.getPort());
        server.serve();
    }

    private Api3Server(int port) throws IOException, GeneralSecurityException {
        try (InputStream in = new FileInputStream(FOLDER + "data.json")) {
            data = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(FOLDER + "server.p12")) {
            keyStore.load(in, KEY_PASSWORD);
        }
        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEY_PASSWORD);
        final SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);
        serverSocket = sslContext.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    /**
     * Serves one connection at a time, so a request is counted before the next one is answered.
     */
    private void serve() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                socket.setSoTimeout(REQUEST_TIMEOUT_MS);
                final DataInputStream in = new DataInputStream(socket.getInputStream());
                final byte[] request = new byte[in.readUnsignedShort()];
                in.readFully(request);
                final JsonElement answer = answer(new JsonParser().parse(
                        new String(request, StandardCharsets.UTF_8)).getAsJsonObject());
                if (answer != null) {
                    socket.getOutputStream().write(answer.toString().getBytes(StandardCharsets.UTF_8));
                    socket.getOutputStream().flush();
                }
            } catch (IOException | RuntimeException e) {
                if (!serverSocket.isClosed()) System.err.println("Api3Server: " + e);
            }
        }
    }

    /**
     * @return the answer to the request, or {@code null} for none.
     */
    private JsonElement answer(JsonObject request) {
        if (!data.get("auth").equals(request.get("auth"))) return error("unauthorized");

        switch (request.get("id").getAsInt()) {
            case 0: {
                final JsonArray regions = new JsonArray();
                for (JsonElement region : data.getAsJsonArray("regions")) {
                    final JsonObject item = region.getAsJsonObject().deepCopy();
                    item.addProperty("radios", Integer.toString(radios(item.get("id").getAsLong()).size()));
                    regions.add(item);
                }
                if (request.has("include_special_regions") && request.get("include_special_regions").getAsBoolean()) {
                    final JsonObject mostListened = new JsonObject();
                    mostListened.addProperty("id", -99);
                    mostListened.addProperty("radios", Integer.toString(radios(-99).size()));
                    regions.add(mostListened);
                }
                return withData(regions);
            }
            case 1: {
                final JsonArray radios = new JsonArray();
                for (JsonObject radio : radios(request.get("region_id").getAsLong())) radios.add(radio);
                return withData(radios);
            }
            case 2:
            case 9:
                listenedTimes.merge(request.get("radio_id").getAsLong(), 1, Integer::sum);
                return null;
            case 3:
                return withData(data.getAsJsonArray("podcasts"));
            case 4: {
                final JsonArray episodes = new JsonArray();
                for (JsonElement episode : data.getAsJsonArray("podcast_episodes"))
                    if (episode.getAsJsonObject().get("podcast_id").equals(request.get("podcast_id")))
                        episodes.add(episode);
                return withData(episodes);
            }
            case 5:
                return data.get("ad_settings");
            default:
                return error("unknown request");
        }
    }

    /**
     * @return the radios of the region with their listened times; for region -99 those listened
     * to, the most listened first.
     */
    private List<JsonObject> radios(long regionId) {
        final List<JsonObject> result = new ArrayList<>();
        for (JsonElement radio : data.getAsJsonArray("radios")) {
            final JsonObject item = radio.getAsJsonObject().deepCopy();
            final int listened = listenedTimes.getOrDefault(item.get("id").getAsLong(), 0);
            if (regionId == -99 ? listened > 0 : item.get("region_id").getAsString().equals(Long.toString(regionId))) {
                item.addProperty("listened_times", listened);
                result.add(item);
            }
        }
        if (regionId == -99)
            result.sort((a, b) -> b.get("listened_times").getAsInt() - a.get("listened_times").getAsInt());
        return result;
    }

    private static JsonObject withData(JsonArray items) {
        final JsonObject result = new JsonObject();
        result.add("data", items);
        return result;
    }

    private static JsonObject error(String message) {
        final JsonObject result = new JsonObject();
        result.addProperty("error", message);
        return result;
    }

}
