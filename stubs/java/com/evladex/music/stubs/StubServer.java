package com.evladex.music.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Replacement for the web servers the app calls, which can't be had here: YouTube's InnerTube
 * search and next endpoints and its results page (www.youtube.com), Google's suggestions
 * (suggestqueries.google.com), thumbnails (i.ytimg.com) and the media hosts (media-cdn.example,
 * media.example). One HTTPS server on this machine's port 443, answering from stubs/catalogue.json;
 * stubs/hosts maps those names here and this JVM is made to trust the server's self-signed
 * certificate (target/stub-keystore.p12, made by keytool during the build).
 */
public final class StubServer {
    private static final String KEYSTORE = "target/stub-keystore.p12";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String SEARCH_DOWN = "stub.innertube.search.down";
    private static final Pattern IMAGE = Pattern.compile("^/vi/([A-Za-z0-9_-]{11})/(hq720|hqdefault)\\.jpg$");
    private static final Pattern MEDIA = Pattern.compile("^(?:/music-app/main)?/public/media/([A-Za-z0-9_-]{11})\\.m4a$");

    private static boolean started;

    private final List<JSONObject> catalogue = new ArrayList<>();

    private StubServer() throws Exception {
        JSONArray tracks = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/catalogue.json")), StandardCharsets.UTF_8));
        for (int i = 0; i < tracks.length(); i++) catalogue.add(tracks.getJSONObject(i));
    }

    /** Starts the server once in this JVM and makes the JVM's HTTPS connections trust it. */
    public static synchronized void start() throws Exception {
        if (started) return;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        try {
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            StubServer stub = new StubServer();
            server.createContext("/", stub::handle);
            server.start();
        } catch (BindException alreadyRunning) {
            // an earlier sandbox of this JVM, with its own copy of this class, started it
        }
        started = true;
    }

    /** The test's switch: while down, the InnerTube search answers 503. */
    public static void setInnerTubeSearchDown(boolean down) {
        System.setProperty(SEARCH_DOWN, String.valueOf(down));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher image = IMAGE.matcher(path);
            Matcher media = MEDIA.matcher(path);
            if (path.equals("/youtubei/v1/search")) {
                if (Boolean.getBoolean(SEARCH_DOWN)) send(exchange, 503, "text/plain", new byte[0]);
                else sendJson(exchange, searchData(new JSONObject(body).optString("query")));
            } else if (path.equals("/results")) {
                // The page holds nothing but the one ytInitialData script, where YouTube's real
                // results page carries much more markup and many scripts around it.
                String html = "<html><body><script>var ytInitialData = " + searchData(query(exchange, "search_query"))
                        + ";</script></body></html>";
                send(exchange, 200, "text/html", html.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/complete/search")) {
                String query = query(exchange, "q");
                sendJson(exchange, new JSONArray().put(query).put(new JSONArray(suggestions(query))));
            } else if (path.equals("/youtubei/v1/next")) {
                sendJson(exchange, nextData(new JSONObject(body).optString("videoId")));
            } else if (image.matches() && track(image.group(1)) != null
                    && (image.group(2).equals("hqdefault") || track(image.group(1)).optBoolean("hq720"))) {
                send(exchange, 200, "image/jpeg", thumbnail(image.group(1), image.group(2).equals("hq720")));
            } else if (media.matches() && track(media.group(1)) != null) {
                send(exchange, 200, "audio/mp4", audio(media.group(1)));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject track(String id) {
        for (JSONObject track : catalogue) if (track.optString("id").equals(id)) return track;
        return null;
    }

    /** The tracks whose title or author holds every word of the query, spread over the three item shapes the app reads. */
    private JSONObject searchData(String query) throws Exception {
        String[] words = query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        JSONArray items = new JSONArray();
        for (JSONObject track : catalogue) {
            String text = (track.getString("title") + " " + track.getString("author")).toLowerCase(Locale.ROOT);
            boolean all = !query.trim().isEmpty();
            for (String word : words) all &= text.contains(word);
            if (!all) continue;
            switch (items.length() % 3) {
                case 0: items.put(new JSONObject().put("videoRenderer", videoRenderer(track))); break;
                case 1: items.put(new JSONObject().put("shelfRenderer", new JSONObject().put("content",
                        new JSONObject().put("verticalListRenderer", new JSONObject().put("items",
                                new JSONArray().put(new JSONObject().put("videoRenderer", videoRenderer(track)))))))); break;
                default: items.put(new JSONObject().put("lockupViewModel", lockup(track)));
            }
        }
        JSONObject sections = new JSONObject().put("contents",
                new JSONArray().put(new JSONObject().put("itemSectionRenderer", new JSONObject().put("contents", items))));
        return new JSONObject().put("contents", new JSONObject().put("twoColumnSearchResultsRenderer",
                new JSONObject().put("primaryContents", new JSONObject().put("sectionListRenderer", sections))));
    }

    /** The other tracks, the given one's author first. */
    private JSONObject nextData(String videoId) throws Exception {
        JSONObject given = track(videoId);
        String author = given != null ? given.getString("author") : "";
        List<JSONObject> ordered = new ArrayList<>();
        for (JSONObject track : catalogue) if (track.getString("author").equals(author)) ordered.add(track);
        for (JSONObject track : catalogue) if (!track.getString("author").equals(author)) ordered.add(track);
        JSONArray results = new JSONArray();
        for (JSONObject track : ordered) {
            if (track.getString("id").equals(videoId)) continue;
            JSONObject compact = videoRenderer(track);
            compact.put("shortBylineText", compact.remove("ownerText"));
            results.put(results.length() % 2 == 0 ? new JSONObject().put("lockupViewModel", lockup(track))
                    : new JSONObject().put("compactVideoRenderer", compact));
        }
        return new JSONObject().put("contents", new JSONObject().put("twoColumnWatchNextResults",
                new JSONObject().put("secondaryResults", new JSONObject().put("secondaryResults",
                        new JSONObject().put("results", results)))));
    }

    private List<String> suggestions(String query) throws Exception {
        Set<String> found = new LinkedHashSet<>();
        String prefix = query.toLowerCase(Locale.ROOT);
        for (JSONObject track : catalogue) {
            for (String text : new String[] {track.getString("title"), track.getString("author")}) {
                if (!prefix.isEmpty() && text.toLowerCase(Locale.ROOT).startsWith(prefix)) found.add(text);
            }
        }
        return new ArrayList<>(found);
    }

    private static JSONObject videoRenderer(JSONObject track) throws Exception {
        String id = track.getString("id");
        return new JSONObject().put("videoId", id)
                .put("title", runs(track.getString("title")))
                .put("ownerText", runs(track.getString("author")))
                .put("lengthText", new JSONObject().put("simpleText", track.getString("duration")))
                .put("thumbnail", new JSONObject().put("thumbnails", new JSONArray()
                        .put(new JSONObject().put("url", "https://i.ytimg.com/vi/" + id + "/hq720.jpg?sqp=stub"))));
    }

    private static JSONObject lockup(JSONObject track) throws Exception {
        String id = track.getString("id");
        JSONObject row = new JSONObject().put("metadataParts", new JSONArray()
                .put(new JSONObject().put("text", new JSONObject().put("content", track.getString("author")))));
        JSONObject meta = new JSONObject()
                .put("title", new JSONObject().put("content", track.getString("title")))
                .put("metadata", new JSONObject().put("contentMetadataViewModel",
                        new JSONObject().put("metadataRows", new JSONArray().put(row))));
        return new JSONObject().put("contentId", id)
                .put("rendererContext", new JSONObject().put("commandContext", new JSONObject().put("onTap",
                        new JSONObject().put("innertubeCommand", new JSONObject().put("watchEndpoint",
                                new JSONObject().put("videoId", id))))))
                .put("metadata", new JSONObject().put("lockupMetadataViewModel", meta));
    }

    private static JSONObject runs(String text) throws Exception {
        return new JSONObject().put("runs", new JSONArray().put(new JSONObject().put("text", text)));
    }

    /** A solid-colour JPEG, 1280x720 for hq720 and 480x360 for hqdefault, its colour taken from the id. */
    private static byte[] thumbnail(String id, boolean hq720) throws IOException {
        // Every thumbnail is one flat colour, where i.ytimg.com serves the video's real picture,
        // so only the size and the JPEG type match what the app gets there.
        BufferedImage image = new BufferedImage(hq720 ? 1280 : 480, hq720 ? 720 : 360, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new Color(id.hashCode() & 0xffffff));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** A body of 64 KiB made from the id: an MP4 file-type box, then bytes that depend on the id. */
    private static byte[] audio(String id) {
        // This is not playable audio: only the first 12 bytes form an MP4 file-type box, and the
        // rest is filler from the id, so only download, caching and content type can be checked
        // with it.
        byte[] body = new byte[65536];
        byte[] head = {0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'M', '4', 'A', ' '};
        System.arraycopy(head, 0, body, 0, head.length);
        byte[] seed = id.getBytes(StandardCharsets.US_ASCII);
        for (int i = head.length; i < body.length; i++) body[i] = (byte) (seed[i % seed.length] * 31 + i);
        return body;
    }

    private static String query(HttpExchange exchange, String name) {
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return "";
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return "";
    }

    private static void sendJson(HttpExchange exchange, Object json) throws IOException {
        send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        // Any Range header is ignored, so a request for part of the file still gets the whole body
        // with status 200.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
