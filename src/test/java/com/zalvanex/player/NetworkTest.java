package com.zalvanex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.CookieManager;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

import okhttp3.Dns;
import okhttp3.OkHttpClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AppApi's messages and cookies, and NativeSource's rules for saved headers, origins, addresses, tokens, ranges and redirects. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    interface Reply { void answer(HttpExchange exchange) throws IOException; }

    final List<HttpExchange> requests = new CopyOnWriteArrayList<>();
    HttpServer server;

    /** A server on this machine's loopback, port 80 (NativeSource allows no other), answering as told. */
    String serve(Reply reply) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        server.createContext("/", exchange -> { requests.add(exchange); reply.answer(exchange); exchange.close(); });
        server.start();
        return "http://127.0.0.1";
    }

    @After public void stop() { if (server != null) server.stop(0); }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) exchange.getResponseBody().write(bytes);
    }

    static String failure(AppApiCall call) {
        try { call.run(); return "no failure"; } catch (Exception error) { return error.getMessage(); }
    }

    interface AppApiCall { void run() throws Exception; }

    @Test public void appApiMessagesFollowTheReply() throws Exception {
        AppApi api = new AppApi(new OkHttpClient(), serve(exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/api/auth/login")) send(exchange, 401, "{\"error\":\"nope\"}");
            else if (path.equals("/api/auth/register")) send(exchange, 409, "{\"error\":\"That email is taken.\"}");
            else if (path.equals("/blocked")) send(exchange, 403, "{\"error\":\"Blocked in your region.\"}");
            else if (path.equals("/long")) send(exchange, 403, "{\"error\":\"" + "x".repeat(200) + "\"}");
            else if (path.equals("/expired")) send(exchange, 401, "{\"error\":\"Expired.\"}");
            else if (path.equals("/html")) send(exchange, 200, "<html></html>");
            else send(exchange, 500, "{\"error\":\"Database down.\"}");
        }));
        assertEquals("The email address or password did not match.", failure(() -> api.login("a@b.cd", "pw")));
        assertEquals("That email is taken.", failure(() -> api.register("A", "a@b.cd", "0123456789")));
        assertEquals("Blocked in your region.", failure(() -> api.get("/blocked")));
        assertEquals("Zalvanex returned HTTP 403. Retry the request.", failure(() -> api.get("/long")));
        assertEquals("Your Zalvanex session expired. Sign in again.", failure(() -> api.get("/expired")));
        assertEquals("Zalvanex returned HTTP 500. Retry the request.", failure(() -> api.get("/broken")));
        assertEquals("Zalvanex returned an unreadable response.", failure(() -> api.get("/html")));
    }

    @Test public void appApiKeepsTheSessionCookieUnderTheOriginAndSendsIt() throws Exception {
        AppApi api = new AppApi(new OkHttpClient(), serve(exchange -> {
            exchange.getResponseHeaders().add("Set-Cookie", "zx_session=abc; Path=/");
            send(exchange, 200, "{}");
        }));
        api.get("/first");
        assertTrue(CookieManager.getInstance().getCookie(AppApi.ORIGIN).contains("zx_session=abc"));
        api.get("/second");
        assertEquals("zx_session=abc", requests.get(1).getRequestHeaders().getFirst("Cookie"));
        api.logout();
        assertEquals(null, CookieManager.getInstance().getCookie(AppApi.ORIGIN));
    }

    @Test public void savedHeadersAndSourceAddressesAreChecked() throws Exception {
        Map<String, String> headers = NativeSource.headers(new JSONObject().put("Referer", "https://tv.example/").put("user-agent", "Box/1"));
        assertEquals("[Referer, user-agent]", headers.keySet().toString());
        assertTrue(NativeSource.headers(null).isEmpty());
        for (JSONObject bad : new JSONObject[]{new JSONObject().put("Host", "x"), new JSONObject().put("Proxy-Authorization", "x"),
                new JSONObject().put("Bad Name", "x"), new JSONObject().put("X-Line", "a\nb")})
            assertThrows(IOException.class, () -> NativeSource.headers(bad));
        JSONObject many = new JSONObject();
        for (int i = 0; i < 65; i++) many.put("X-" + i, "v");
        assertThrows(IOException.class, () -> NativeSource.headers(many));

        assertEquals("https://media.example.com:443", NativeSource.origin(new URL("https://Media.Example.com/a.m3u8")));
        assertEquals(NativeSource.origin(new URL("http://cdn.example.com/a")), NativeSource.origin(new URL("http://cdn.example.com:80/b")));
        for (String bad : new String[]{"https://media.example.com:8443/a", "https://user@media.example.com/a", "ftp://media.example.com/a",
                "https://localhost/a", "https://media.example.com/a#part"})
            assertThrows(bad, IOException.class, () -> NativeSource.origin(new URL(bad)));
    }

    @Test public void onlyPublicAddressesAreReached() throws Exception {
        for (String address : new String[]{"8.8.8.8", "2606:4700::1111", "192.88.99.7"})
            assertTrue(address, NativeSource.isPublic(InetAddress.getByName(address)));
        for (String address : new String[]{"127.0.0.1", "10.1.2.3", "172.16.0.1", "192.168.1.1", "169.254.1.1", "100.64.0.1", "198.18.0.1",
                "192.0.2.1", "198.51.100.1", "203.0.113.1", "224.0.0.1", "0.0.0.0", "fd00::1", "2001:db8::1", "::1"})
            assertFalse(address, NativeSource.isPublic(InetAddress.getByName(address)));
        assertThrows(UnknownHostException.class, () -> NativeSource.PUBLIC_DNS.lookup("localhost"));
        assertEquals("192.88.99.7", NativeSource.PUBLIC_DNS.lookup("media.zalvanex.test").get(0).getHostAddress());
    }

    static NativeSource source(String base, JSONObject token) throws Exception {
        return new NativeSource(NativeSource.origin(new URL(base + "/")), base + "/live/master.m3u8",
                NativeSource.headers(new JSONObject().put("X-Manifest", "m")), NativeSource.headers(new JSONObject().put("X-Segment", "s")),
                false, token, NativeSource.CLIENT.newBuilder().dns(Dns.SYSTEM).build());
    }

    static String read(NativeSource source, DataSpec spec) throws Exception {
        source.open(spec);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[7];
        for (int count; (count = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT; ) out.write(buffer, 0, count);
        source.close();
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test public void mediaRequestsCarryTheirHeadersTokenAndRangeAndStayOnTheOrigin() throws Exception {
        String base = serve(exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/hop")) {
                int hop = Integer.parseInt(path.substring(4));
                exchange.getResponseHeaders().add("Location", "/hop" + (hop + 1));
                send(exchange, 302, "");
            } else if (path.equals("/away")) {
                exchange.getResponseHeaders().add("Location", "http://cdn.example.com/a.ts");
                send(exchange, 302, "");
            } else if (path.equals("/moved.ts")) {
                exchange.getResponseHeaders().add("Location", "/data.ts");
                send(exchange, 301, "");
            } else if (path.equals("/denied.ts")) send(exchange, 403, "");
            else send(exchange, 200, "0123456789abcdefghij");
        });
        JSONObject token = new JSONObject().put("name", "hdntl").put("value", "exp=1~hmac=ab");
        NativeSource source = source(base, token);
        assertEquals("0123456789abcdefghij", read(source, new DataSpec(Uri.parse(base + "/live/master.m3u8"))));
        HttpExchange manifest = requests.get(0);
        assertEquals("hdntl=exp=1~hmac=ab", manifest.getRequestURI().getRawQuery());
        assertEquals("m", manifest.getRequestHeaders().getFirst("X-Manifest"));
        assertEquals(null, manifest.getRequestHeaders().getFirst("User-Agent"));

        assertEquals("abcde", read(source, new DataSpec.Builder().setUri(base + "/moved.ts?a=1").setPosition(10).setLength(5).build()));
        HttpExchange segment = requests.get(2);
        assertEquals("/data.ts", segment.getRequestURI().getPath());
        assertEquals("bytes=10-14", segment.getRequestHeaders().getFirst("Range"));
        assertEquals("s", segment.getRequestHeaders().getFirst("X-Segment"));
        assertEquals("hdntl=exp=1~hmac=ab", segment.getRequestURI().getRawQuery());
        assertEquals("a=1&hdntl=exp=1~hmac=ab", requests.get(1).getRequestURI().getRawQuery());
        read(source, new DataSpec(Uri.parse(base + "/data.ts?hdntl=own")));
        assertEquals("hdntl=own", requests.get(3).getRequestURI().getRawQuery());

        assertEquals("Source redirected to a different host.", openFailure(source, base + "/away"));
        assertEquals("The source returned too many redirects.", openFailure(source, base + "/hop0"));
        HttpDataSource.HttpDataSourceException denied = assertThrows(HttpDataSource.HttpDataSourceException.class,
                () -> source.open(new DataSpec(Uri.parse(base + "/denied.ts"))));
        assertEquals(403, ((NativeSource.SourceHttpException) denied.getCause()).status);
        assertEquals("segment", ((NativeSource.SourceHttpException) denied.getCause()).stage);
        assertEquals("Invalid saved media token.", openFailure(source(base, new JSONObject().put("name", "hdntl").put("value", "bad%zz")), base + "/a.ts"));
        int before = requests.size();
        read(source(base, new JSONObject().put("name", "other").put("value", "x")), new DataSpec(Uri.parse(base + "/b.ts")));
        assertEquals(null, requests.get(before).getRequestURI().getRawQuery());
    }

    static String openFailure(NativeSource source, String url) {
        try { source.open(new DataSpec(Uri.parse(url))); return "opened"; } catch (Exception error) { return error.getCause().getMessage(); }
    }
}
