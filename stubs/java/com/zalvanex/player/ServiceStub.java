package com.zalvanex.player;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Zalvanex service and its stream CDN, which cannot be had here. It does the
 * service's work from its data file, stubs/service.json: accounts (register, approval, login with
 * a session cookie, 401 without a session), the catalogue, a guide laid out around the current
 * time, playback profiles, the release manifest, presence reports and channel logos. As the CDN it
 * serves the media that stubs/make-media.sh makes (live HLS as a sliding window, ClearKey DASH)
 * and a ClearKey licence server over TLS, refusing a request that lacks a header or the token that
 * its profile promises; one stream's origin is offline and one's is slow. The service listens on 127.0.0.1; the CDN listens where the media host
 * (system property "zalvanex.media.host") resolves, on ports 80 and 443, and is left out when that
 * address can't be bound here.
 */
public final class ServiceStub implements AutoCloseable {
    static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    static final long SLOT = 30 * 60_000L, SEGMENT = 2_000L;
    static final int WINDOW = 4;

    final JSONObject data;
    final Map<String, JSONObject> accounts = new ConcurrentHashMap<>();
    final Set<String> sessions = ConcurrentHashMap.newKeySet();
    public final List<JSONObject> presence = new CopyOnWriteArrayList<>();
    public volatile boolean requireApproval;
    final HttpServer api;
    final List<HttpServer> cdn = new ArrayList<>();
    final String mediaHost;
    final Path media;

    public static ServiceStub start() throws Exception { return new ServiceStub(Paths.get("stubs/service.json"), Paths.get("target")); }

    ServiceStub(Path dataFile, Path target) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        requireApproval = data.optBoolean("requireApproval");
        JSONArray people = data.getJSONArray("accounts");
        for (int i = 0; i < people.length(); i++) accounts.put(people.getJSONObject(i).getString("email").toLowerCase(), people.getJSONObject(i));
        mediaHost = System.getProperty("zalvanex.media.host", "media.zalvanex.test");
        media = target.resolve("media");
        api = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        api.createContext("/", this::service);
        api.setExecutor(Executors.newCachedThreadPool());
        api.start();
        System.setProperty("zalvanex.endpoint", endpoint());
        startCdn(target);
    }

    public String endpoint() { return "http://127.0.0.1:" + api.getAddress().getPort(); }

    @Override public void close() {
        api.stop(0);
        for (HttpServer server : cdn) server.stop(0);
    }

    // ---- the service ----

    void service(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (path.startsWith("/logos/")) { logo(exchange, path.substring(7).replace(".png", "")); return; }
            if (path.equals("/api/auth/login")) { login(exchange); return; }
            if (path.equals("/api/auth/register")) { register(exchange); return; }
            if (!signedIn(exchange)) { json(exchange, 401, new JSONObject().put("error", "Sign in required.")); return; }
            switch (path) {
                case "/api/app/channels": json(exchange, 200, new JSONObject().put("channels", catalogue())); return;
                case "/api/app/guide": json(exchange, 200, guide(query.get("channel"))); return;
                case "/api/app/playback": playback(exchange, query.getOrDefault("id", "")); return;
                case "/api/app/release": json(exchange, 200, new JSONObject().put("android", new JSONObject(data.getJSONObject("release").toString()).put("downloadUrl", UpdateNotice.DOWNLOAD))); return;
                case "/api/app/presence":
                    JSONObject report = new JSONObject(body(exchange));
                    presence.add(report);
                    System.out.println("Presence report: " + report);
                    json(exchange, 200, new JSONObject().put("ok", true)); return;
                default: json(exchange, 404, new JSONObject().put("error", "Not found."));
            }
        } catch (Exception failure) {
            try { json(exchange, 400, new JSONObject().put("error", "Bad request.")); } catch (Exception ignored) {}
        } finally {
            exchange.close();
        }
    }

    void login(HttpExchange exchange) throws Exception {
        JSONObject request = new JSONObject(body(exchange));
        JSONObject account = accounts.get(request.optString("email").toLowerCase());
        if (account == null || !account.getString("password").equals(request.optString("password"))) {
            json(exchange, 401, new JSONObject().put("error", "Invalid credentials.")); return;
        }
        if (!account.optBoolean("approved")) {
            json(exchange, 403, new JSONObject().put("error", "Your account is waiting for administrator approval.")); return;
        }
        String session = UUID.randomUUID().toString();
        sessions.add(session);
        exchange.getResponseHeaders().add("Set-Cookie", "zx_session=" + session + "; Path=/; HttpOnly");
        json(exchange, 200, new JSONObject().put("ok", true).put("name", account.getString("name")));
    }

    void register(HttpExchange exchange) throws Exception {
        JSONObject request = new JSONObject(body(exchange));
        String name = request.optString("name").trim(), email = request.optString("email").trim().toLowerCase(), password = request.optString("password");
        String problem = name.isEmpty() ? "Enter your name." : !EMAIL.matcher(email).matches() ? "Enter a valid email address."
                : password.length() < 10 ? "Choose a password of at least 10 characters."
                : accounts.containsKey(email) ? "An account with this email address already exists." : null;
        if (problem != null) { json(exchange, 409, new JSONObject().put("error", problem)); return; }
        boolean pending = requireApproval;
        accounts.put(email, new JSONObject().put("name", name).put("email", email).put("password", password).put("approved", !pending));
        json(exchange, 200, new JSONObject().put("pending", pending));
    }

    boolean signedIn(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList()))
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("zx_session") && sessions.contains(pair[1])) return true;
            }
        return false;
    }

    JSONArray catalogue() throws Exception {
        JSONArray result = new JSONArray(), channels = data.getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            JSONObject channel = channels.getJSONObject(i);
            JSONObject entry = new JSONObject().put("id", channel.getString("id")).put("name", channel.getString("name")).put("group", channel.getString("group"));
            if (channel.has("logo")) entry.put("tvgLogo", endpoint() + "/logos/" + channel.getString("id") + ".png");
            result.put(entry);
        }
        return result;
    }

    /** Half-hour programmes from three hours before now to six after, from each channel's shows. */
    JSONObject guide(String only) throws Exception {
        JSONObject entries = new JSONObject();
        JSONArray channels = data.getJSONArray("channels");
        Map<String, JSONArray> shows = new HashMap<>();
        for (int i = 0; i < channels.length(); i++) if (channels.getJSONObject(i).has("shows"))
            shows.put(channels.getJSONObject(i).getString("name"), channels.getJSONObject(i).getJSONArray("shows"));
        long now = System.currentTimeMillis(), first = now / SLOT * SLOT - 6 * SLOT;
        for (int i = 0; i < channels.length(); i++) {
            JSONObject channel = channels.getJSONObject(i);
            JSONArray titles = shows.get(channel.getString("name"));
            if (titles == null || (only != null && !only.equals(channel.getString("id")))) continue;
            JSONArray programs = new JSONArray();
            JSONObject entry = new JSONObject().put("programs", programs);
            for (long start = first; start < now + 12 * SLOT; start += SLOT) {
                String title = titles.getString((int) ((start / SLOT) % titles.length()));
                JSONObject program = new JSONObject().put("title", title).put("start", Instant.ofEpochMilli(start).toString())
                        .put("stop", Instant.ofEpochMilli(start + SLOT).toString()).put("description", title + " on " + channel.getString("name") + ".");
                programs.put(program);
                if (start <= now && now < start + SLOT) entry.put("now", program);
                else if (start > now && !entry.has("next")) entry.put("next", program);
            }
            entries.put(channel.getString("id"), entry);
        }
        return new JSONObject().put("status", "ready").put("channels", entries);
    }

    void playback(HttpExchange exchange, String id) throws Exception {
        JSONArray channels = data.getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            JSONObject channel = channels.getJSONObject(i);
            if (!channel.getString("id").equals(id)) continue;
            JSONObject profile = profile(channel.getString("stream"));
            json(exchange, 200, new JSONObject().put("channel", new JSONObject().put("id", id).put("name", channel.getString("name"))
                    .put("group", channel.getString("group"))).put("playback", profile));
            return;
        }
        json(exchange, 404, new JSONObject().put("error", "No such channel."));
    }

    JSONObject profile(String stream) throws Exception {
        JSONObject media = data.getJSONObject("media");
        JSONObject profile = new JSONObject(data.getJSONObject("streams").getJSONObject(stream).toString()
                .replace("{media}", mediaHost).replace("{keyId}", media.getString("keyId")).replace("{key}", media.getString("key")));
        profile.remove("offline");
        profile.remove("segmentDelayMs");
        return profile;
    }

    void logo(HttpExchange exchange, String id) throws Exception {
        JSONArray channels = data.getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            JSONObject channel = channels.getJSONObject(i);
            if (!channel.getString("id").equals(id) || !channel.has("logo")) continue;
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.decode(channel.getString("logo")).getRGB();
            for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) image.setRGB(x, y, rgb);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            send(exchange, 200, "image/png", png.toByteArray());
            return;
        }
        send(exchange, 404, "text/plain", "No logo.".getBytes(StandardCharsets.UTF_8));
    }

    // ---- the CDN ----

    void startCdn(Path target) {
        try {
            InetAddress address = InetAddress.getByName(mediaHost);
            if (!Files.isDirectory(media)) make();
            HttpServer plain = HttpServer.create(new InetSocketAddress(address, 80), 0);
            HttpsServer secure = HttpsServer.create(new InetSocketAddress(address, 443), 0);
            secure.setHttpsConfigurator(new HttpsConfigurator(tls(target)));
            for (HttpServer server : new HttpServer[]{plain, secure}) {
                server.createContext("/", this::cdn);
                server.setExecutor(Executors.newCachedThreadPool());
                server.start();
                cdn.add(server);
            }
        } catch (Exception unavailable) {
            System.out.println("The CDN stand-in is not running here (" + unavailable + "): streams from " + mediaHost + " can't be reached.");
        }
    }

    void make() throws Exception {
        JSONObject keys = data.getJSONObject("media");
        Process process = new ProcessBuilder("bash", "stubs/make-media.sh", media.toString(), keys.getString("keyId"), keys.getString("key")).inheritIO().start();
        if (process.waitFor() != 0) throw new IOException("The media could not be made.");
    }

    /** A self-signed certificate for the media host, made with keytool, which this JVM is told to trust. */
    SSLContext tls(Path target) throws Exception {
        File store = target.resolve("cdn.p12").toFile();
        if (!store.exists()) {
            String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "cdn", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                    "-dname", "CN=" + mediaHost, "-ext", "SAN=dns:" + mediaHost, "-keystore", store.toString(), "-storetype", "PKCS12",
                    "-storepass", "zalvanex").inheritIO().start();
            if (process.waitFor() != 0) throw new IOException("The CDN certificate could not be made.");
        }
        System.setProperty("javax.net.ssl.trustStore", store.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "zalvanex");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) { keyStore.load(in, "zalvanex".toCharArray()); }
        // The JDK's own TLS, which its HTTPS server is made for (Robolectric puts Conscrypt first).
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(keyStore, "zalvanex".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    void cdn(HttpExchange exchange) throws IOException {
        try {
            String[] parts = exchange.getRequestURI().getPath().split("/", 3);
            JSONObject saved = parts.length == 3 ? data.getJSONObject("streams").optJSONObject(parts[1]) : null;
            if (saved == null || saved.optBoolean("offline")) { send(exchange, 404, "text/plain", new byte[0]); return; }
            JSONObject stream = profile(parts[1]);
            String file = parts[2];
            boolean manifest = file.endsWith(".m3u8") || file.endsWith(".mpd");
            if (!allowed(exchange, stream, file.equals("clearkey") ? "licenseHeaders" : manifest ? "manifestHeaders" : "segmentHeaders")) {
                send(exchange, 403, "text/plain", "Forbidden.".getBytes(StandardCharsets.UTF_8)); return;
            }
            if (file.equals("clearkey")) { licence(exchange); return; }
            // A slow origin: its segments come late.
            if (!manifest) Thread.sleep(saved.optLong("segmentDelayMs"));
            boolean hls = stream.getString("mimeType").equals("application/x-mpegurl");
            Path path = media.resolve(hls ? "hls" : "dash").resolve(file).normalize();
            if (file.contains("/") || !Files.isRegularFile(path)) { send(exchange, 404, "text/plain", new byte[0]); return; }
            byte[] content = Files.readAllBytes(path);
            if (hls && file.endsWith(".m3u8") && !file.equals("master.m3u8")) content = live(new String(content, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            send(exchange, 200, file.endsWith(".m3u8") ? "application/x-mpegurl" : file.endsWith(".mpd") ? "application/dash+xml"
                    : file.endsWith(".vtt") ? "text/vtt" : file.endsWith(".ts") ? "video/mp2t" : "video/mp4", content);
        } catch (Exception failure) {
            send(exchange, 500, "text/plain", new byte[0]);
        } finally {
            exchange.close();
        }
    }

    /** The headers that the profile promises for this kind of request, and its query token, must all be there. */
    static boolean allowed(HttpExchange exchange, JSONObject stream, String kind) {
        JSONObject headers = stream.optJSONObject(kind);
        if (headers != null) for (Iterator<String> names = headers.keys(); names.hasNext(); ) {
            String name = names.next();
            if (!headers.optString(name).equals(exchange.getRequestHeaders().getFirst(name))) return false;
        }
        JSONObject token = stream.optJSONObject("sourceQueryToken");
        return token == null || token.optString("value").equals(query(exchange.getRequestURI().getRawQuery()).get(token.optString("name")));
    }

    /** A VOD media playlist played round as a live window of four segments that moves with the clock. */
    static String live(String playlist) {
        List<String[]> segments = new ArrayList<>();
        String[] lines = playlist.split("\n");
        for (int i = 0; i < lines.length; i++) if (lines[i].startsWith("#EXTINF")) segments.add(new String[]{lines[i], lines[++i]});
        long sequence = System.currentTimeMillis() / SEGMENT;
        StringBuilder out = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:" + sequence
                + "\n#EXT-X-DISCONTINUITY-SEQUENCE:" + sequence / segments.size() + "\n");
        for (long k = sequence; k < sequence + WINDOW; k++) {
            int index = (int) (k % segments.size());
            if (index == 0 && k != sequence) out.append("#EXT-X-DISCONTINUITY\n");
            out.append(segments.get(index)[0]).append('\n').append(segments.get(index)[1]).append('\n');
        }
        return out.toString();
    }

    /** Answers a ClearKey licence request with the keys it knows among the ids asked for. */
    void licence(HttpExchange exchange) throws Exception {
        JSONObject request = new JSONObject(body(exchange)), known = data.getJSONObject("media");
        JSONArray ids = request.optJSONArray("kids"), keys = new JSONArray();
        String knownId = PlayerActivity.base64FromHex(known.getString("keyId"));
        for (int i = 0; ids != null && i < ids.length(); i++)
            if (ids.getString(i).equals(knownId)) keys.put(new JSONObject().put("kty", "oct").put("kid", knownId).put("k", PlayerActivity.base64FromHex(known.getString("key"))));
        if (keys.length() == 0) { send(exchange, 403, "text/plain", "No key for this content.".getBytes(StandardCharsets.UTF_8)); return; }
        json(exchange, 200, new JSONObject().put("keys", keys).put("type", "temporary"));
    }

    // ---- plumbing ----

    static Map<String, String> query(String raw) {
        Map<String, String> result = new LinkedHashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            result.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length == 2 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return result;
    }

    static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void json(HttpExchange exchange, int status, JSONObject body) throws IOException {
        send(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
    }
}
