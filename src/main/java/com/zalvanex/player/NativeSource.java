/*
 * Streams media over HTTP for a Media3 player, from the one origin that a saved route names. The
 * Factory validates the route's source URL and its manifest and segment header maps, and every
 * data source it creates shares those values. open() picks manifest or segment headers for the URL
 * and then sends a request. It follows redirects itself, checking each hop's origin, and may
 * append a saved query token and a Range header. It leaves the response body as a stream that
 * read() drains up to the expected length. close() cancels the call, releases the response and
 * clears per-open state, and open() may be called again after that.
 */
package com.zalvanex.player;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Dns;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

final class NativeSource extends BaseDataSource implements HttpDataSource {
    /**
     * Carries the HTTP status and the stage that failed, so PlaybackProblem can name both.
     * openSource passes "manifest" or "segment", and the one-argument constructor uses "media".
     */
    static final class SourceHttpException extends IOException {
        final int status;
        final String stage;
        SourceHttpException(int status) { this(status, "media"); }
        SourceHttpException(int status, String stage) { super("The selected source returned HTTP " + status + "."); this.status = status; this.stage = stage; }
    }
    /**
     * Attached to each request as a tag so WIRE_HEADERS can tell which headers came from the saved
     * route; has() ignores case, so "user-agent" counts as User-Agent.
     */
    static final class SavedHeaders {
        final Map<String, String> values;
        SavedHeaders(Map<String, String> values) { this.values = values; }
        boolean has(String name) { return values.keySet().stream().anyMatch(key -> key.equalsIgnoreCase(name)); }
    }
    // Drops OkHttp's default User-Agent and Accept-Encoding unless the saved headers set them.
    static final Interceptor WIRE_HEADERS = chain -> {
        // It is registered as a network interceptor, so it runs after OkHttp has added its default
        // headers and can still remove them before the request is sent.
        Request request = chain.request();
        SavedHeaders saved = request.tag(SavedHeaders.class);
        // Requests without the tag pass through unchanged.
        if (saved != null) {
            Request.Builder adjusted = request.newBuilder();
            if (!saved.has("User-Agent")) adjusted.removeHeader("User-Agent");
            if (!saved.has("Accept-Encoding")) adjusted.removeHeader("Accept-Encoding");
            request = adjusted.build();
        }
        return chain.proceed(request);
    };
    // Rejects local, private, shared, benchmark, documentation and multicast ranges.
    static boolean isPublic(InetAddress address) {
        if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress()
                || address.isSiteLocalAddress() || address.isMulticastAddress()) return false;
        byte[] bytes = address.getAddress();
        if (bytes.length == 4) {
            int first = bytes[0] & 255, second = bytes[1] & 255, third = bytes[2] & 255;
            if (first == 0 || first >= 224 || (first == 100 && (second >= 64 && second <= 127))
                    || (first == 198 && (second == 18 || second == 19)) || (first == 192 && second == 0)
                    || (first == 198 && second == 51 && third == 100) || (first == 203 && second == 0 && third == 113)) return false;
        } else if (bytes.length == 16) {
            // Masking the low bit matches first bytes 252 and 253 (0xFC and 0xFD) together.
            if ((bytes[0] & 254) == 252) return false;
            // Rejects one fixed four-byte IPv6 prefix.
            if (((bytes[0] & 255) == 32) && ((bytes[1] & 255) == 1) && ((bytes[2] & 255) == 13) && ((bytes[3] & 255) == 184)) return false;
        } else {
            // Any address that is neither 4 nor 16 bytes long counts as non-public.
            return false;
        }
        return true;
    }
    // Fails the lookup if any address is non-public and prefers IPv4 results.
    static final Dns PUBLIC_DNS = hostname -> {
        // If even one resolved address is non-public, the whole lookup fails, so a host that mixes
        // public and private records can't be used.
        List<InetAddress> resolved = Dns.SYSTEM.lookup(hostname);
        for (InetAddress address : resolved) if (!isPublic(address)) throw new UnknownHostException("Source must resolve to a public address.");
        List<InetAddress> ipv4 = new ArrayList<>();
        for (InetAddress address : resolved) if (address instanceof Inet4Address) ipv4.add(address);
        // Falls back to the full list, for example IPv6-only results, when no IPv4 address was
        // returned.
        return ipv4.isEmpty() ? resolved : ipv4;
    };
    /**
     * Automatic redirects are off so openSource can check the origin of every hop itself; each
     * data source builds its own client from this one.
     */
    static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .dns(PUBLIC_DNS).protocols(Collections.singletonList(Protocol.HTTP_1_1))
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(25, TimeUnit.SECONDS)
            .callTimeout(40, TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false).build();
    /**
     * Returns an empty map for null. It fails the whole route if there are more than 64 keys or
     * the name and value lengths together pass 32768 characters. A name fails if it is not 1 to
     * 128 token characters, names a connection-level header or starts with "proxy-". A value fails
     * if it holds any control character or any character from 0x7F up, which leaves printable
     * ASCII. Example: "Referer" passes and "Proxy-Authorization" fails.
     */
    static Map<String, String> headers(JSONObject source) throws Exception {
        Map<String, String> result = new LinkedHashMap<>();
        if (source == null) return result;
        if (source.length() > 64) throw new IOException("Too many saved headers.");
        int bytes = 0;
        Iterator<String> iterator = source.keys();
        while (iterator.hasNext()) {
            String name = iterator.next(), value = source.getString(name), lower = name.toLowerCase(Locale.ROOT);
            // Counts UTF-16 characters, not encoded bytes, and adds up across all entries.
            bytes += name.length() + value.length();
            if (!name.matches("[!#$%&'*+.^_`|~0-9a-zA-Z-]{1,128}") || bytes > 32768
                    || Arrays.asList("host", "connection", "content-length", "transfer-encoding", "upgrade").contains(lower)
                    || lower.startsWith("proxy-") || value.matches("(?s).*[\\x00-\\x1F\\x7F-\\uFFFF].*")) {
                throw new IOException("Invalid saved headers.");
            }
            result.put(name, value);
        }
        return result;
    }
    static String origin(URL url) throws IOException {
        if (!Arrays.asList("http", "https").contains(url.getProtocol()) || url.getUserInfo() != null
                || url.getRef() != null || !url.getHost().contains(".")
                || (url.getPort() != -1 && url.getPort() != 80 && url.getPort() != 443)) {
            throw new IOException("Invalid source address.");
        }
        return url.getProtocol() + "://" + url.getHost().toLowerCase(Locale.ROOT) + ":" + (url.getPort() < 0 ? url.getDefaultPort() : url.getPort());
    }

    final String sourceUrl, allowedOrigin;
    final boolean manifestRequest;
    final JSONObject token;
    final Map<String, String> manifest, segment, properties = new LinkedHashMap<>();
    final OkHttpClient client;
    /**
     * Kept so read() can attach the open spec to the exceptions it throws.
     */
    DataSpec activeSpec;
    Call call;
    Response response;
    InputStream stream;
    Uri current;
    /**
     * -1 means the length is unknown and read() does not cap reads.
     */
    long remaining = -1;
    /**
     * Records that transferStarted was reported, so close() calls transferEnded only once for each
     * successful open.
     */
    boolean opened;

    /**
     * getString throws when "sourceUrl" is missing, and origin() runs here, so a bad route fails
     * when the factory is built rather than at playback. The token is optional.
     */
    static final class Factory implements HttpDataSource.Factory {
        final boolean manifestRequest;
        final JSONObject token;
        final String source, origin;
        final Map<String, String> manifest, segment;
        final RequestProperties defaults = new RequestProperties();
        Factory(JSONObject route) throws Exception { this(route, false); }
        Factory(JSONObject route, boolean manifestRequest) throws Exception {
            this.manifestRequest = manifestRequest;
            token = route.optJSONObject("sourceQueryToken");
            source = route.getString("sourceUrl"); origin = origin(new URL(source));
            manifest = headers(route.optJSONObject("manifestHeaders")); segment = headers(route.optJSONObject("segmentHeaders"));
        }
        @Override public NativeSource createDataSource() { return new NativeSource(origin, source, manifest, segment, manifestRequest, token); }
        @Override public NativeSource.Factory setDefaultRequestProperties(Map<String, String> defaults) { this.defaults.clearAndSet(defaults); return this; }
    }

    NativeSource(String allowedOrigin, String sourceUrl, Map<String, String> manifest, Map<String, String> segment, boolean manifestRequest, JSONObject token) {
        this(allowedOrigin, sourceUrl, manifest, segment, manifestRequest, token, CLIENT);
    }
    NativeSource(String allowedOrigin, String sourceUrl, Map<String, String> manifest, Map<String, String> segment, boolean manifestRequest, JSONObject token, OkHttpClient client) {
        // Marks this as a network source for Media3's transfer listeners.
        super(true);
        // Even when the caller supplies its own client, the result is pinned to HTTP/1.1 and gets
        // the WIRE_HEADERS interceptor.
        this.client = client.newBuilder().protocols(Collections.singletonList(Protocol.HTTP_1_1)).addNetworkInterceptor(WIRE_HEADERS).build();
        this.allowedOrigin = allowedOrigin; this.sourceUrl = sourceUrl; this.manifestRequest = manifestRequest; this.token = token;
        this.manifest = manifest; this.segment = segment;
    }
    @Override public void setRequestProperty(String name, String value) { properties.put(name, value); }
    @Override public void clearRequestProperty(String name) { properties.remove(name); }
    @Override public void clearAllRequestProperties() { properties.clear(); }
    /**
     * Returns -1 before any response exists and after close() or a failed open.
     */
    @Override public int getResponseCode() { return response == null ? -1 : response.code(); }
    @Override public Map<String, List<String>> getResponseHeaders() { return response == null ? Collections.emptyMap() : response.headers().toMultimap(); }
    @Override public Uri getUri() { return current; }

    @Override public long open(DataSpec dataSpec) throws HttpDataSourceException {
        activeSpec = dataSpec;
        // transferInitializing is reported before the attempt, and opened is set only after
        // openSource returns. On any IOException, close() releases a half-open response before the
        // error is wrapped as TYPE_OPEN.
        transferInitializing(dataSpec);
        try { long result = openSource(dataSpec); opened = true; transferStarted(dataSpec); return result; }
        catch (IOException error) { close(); throw HttpDataSourceException.createForIOException(error, dataSpec, HttpDataSourceException.TYPE_OPEN); }
    }
    private long openSource(DataSpec dataSpec) throws IOException {
        URL url = new URL(dataSpec.uri.toString());
        // Example: ".../live/index.M3U8" or the exact saved source URL gets the manifest headers,
        // while ".../seg42.ts" gets the segment headers, unless the factory marked every request
        // as a manifest load.
        boolean manifestLoad = manifestRequest || url.toString().equals(sourceUrl) || url.getPath().matches("(?i).*\\.(m3u8|mpd)$");
        Map<String, String> headers = manifestLoad ? manifest : segment;
        int redirects = 0;
        while (redirects <= 5) {
            // The first URL is checked too, and the origin includes the scheme, so a redirect from
            // http to https on the same host also fails.
            if (!origin(url).equals(allowedOrigin)) throw new IOException("Source redirected to a different host.");
            URL requestUrl = url;
            // Appends the saved CDN token to the query unless the address already carries it.
            if (token != null && allowedOrigin.equals(origin(url))) {
                String name = token.optString("name"), value = token.optString("value");
                // Only these two parameter names are appended, and only when the value is
                // non-empty and the URL's query does not already contain that parameter.
                if ((name.equals("__hdnea__") || name.equals("hdntl")) && !value.isEmpty() && Uri.parse(url.toString()).getQueryParameter(name) == null) {
                    // The value must be at most 4096 characters from the listed set, may end in a
                    // single '?', and each '%' must be followed by two hex digits.
                    if (value.length() > 4096 || !value.matches("[A-Za-z0-9._~*=/%:+-]+\\??")
                            || value.matches(".*%(?![a-fA-F0-9]{2}).*")) throw new IOException("Invalid saved media token.");
                    String serverUrl = url.toString();
                    // Example: ".../a.ts" gets "?", ".../a.ts?x=1" gets "&", and a URL already
                    // ending in "?" or "&" gets nothing. Only requestUrl carries the token, so
                    // url, which redirects resolve against and getUri reports, never does.
                    String separator = !serverUrl.contains("?") ? "?" : serverUrl.endsWith("?") ? "" : serverUrl.endsWith("&") ? "" : "&";
                    requestUrl = new URL(serverUrl + separator + name + "=" + value);
                }
            }
            Request.Builder request = new Request.Builder().url(requestUrl).tag(SavedHeaders.class, new SavedHeaders(headers));
            for (Map.Entry<String, String> entry : headers.entrySet()) request.header(entry.getKey(), entry.getValue());
            // Example: position 100 with length unset sends "bytes=100-", and position 100 with
            // length 50 sends "bytes=100-149". Position 0 with length unset sends no Range header.
            if (dataSpec.position > 0 || dataSpec.length != C.LENGTH_UNSET) request.header("Range", "bytes=" + dataSpec.position + "-" + (dataSpec.length == C.LENGTH_UNSET ? "" : (dataSpec.position + dataSpec.length - 1)));
            // Only GET and HEAD are supported.
            if (dataSpec.httpMethod == DataSpec.HTTP_METHOD_HEAD) request.head();
            else if (dataSpec.httpMethod != DataSpec.HTTP_METHOD_GET) throw new IOException("Invalid media method.");
            call = client.newCall(request.build()); response = call.execute();
            // The Location header is resolved against the current hop, and each redirect response
            // is closed before the next request. A missing Location is reported with the
            // too-many-redirects message.
            if (response.isRedirect()) { String target = response.header("Location"); response.close(); response = null; if (target == null || redirects == 5) throw new IOException("The source returned too many redirects."); url = new URL(url, target); redirects++; continue; }
            // The failing response is closed first and the field cleared, so close() does not
            // release it a second time.
            if (!response.isSuccessful()) { int status = response.code(); response.close(); response = null; throw new SourceHttpException(status, manifestLoad ? "manifest" : "segment"); }
            // Reports the final hop's URL, without the appended token.
            current = Uri.parse(url.toString());
            if (response.body() == null) throw new IOException("Empty media response.");
            stream = response.body().byteStream();
            // A full 200 response to a ranged request starts at zero, so skip to the requested position.
            if (dataSpec.position > 0 && response.code() == 200) {
                long skipped = 0;
                while (skipped < dataSpec.position) {
                    // skip may return fewer bytes than asked, so the loop repeats, and a result of
                    // zero or less is treated as the end of the body.
                    long result = stream.skip(dataSpec.position - skipped);
                    if (result <= 0) throw new EOFException();
                    skipped += result;
                }
            }
            // Uses the requested length when one is set, otherwise the response's Content-Length,
            // which is -1 when unknown.
            remaining = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length : response.body().contentLength();
            // Example: a 200 response with Content-Length 1000 to a request at position 300 leaves
            // 700 bytes to read. A 206 response's Content-Length already covers only the range, so
            // it is not adjusted.
            if (dataSpec.position > 0 && response.code() == 200 && remaining >= 0 && dataSpec.length == C.LENGTH_UNSET) remaining -= dataSpec.position;
            return remaining;
        }
        throw new IOException("Media connection did not complete.");
    }
    @Override public int read(byte[] buffer, int offset, int length) throws HttpDataSourceException {
        try { return readSource(buffer, offset, length); }
        catch (IOException error) { throw HttpDataSourceException.createForIOException(error, activeSpec, HttpDataSourceException.TYPE_READ); }
    }
    /**
     * Returns 0 for a zero-length read and end of input once the known remaining count hits zero.
     * The stream's -1 is passed straight through, and C.RESULT_END_OF_INPUT is also -1.
     */
    private int readSource(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) return 0;
        if (remaining == 0) return C.RESULT_END_OF_INPUT;
        int requested = remaining >= 0 ? (int) Math.min(length, remaining) : length;
        int count = stream.read(buffer, offset, requested);
        // The counter only goes down when the length is known, and each chunk read is reported to
        // transfer listeners.
        if (count > 0) { if (remaining > 0) remaining -= count; bytesTransferred(count); }
        return count;
    }
    @Override public void close() {
        // Calling close() again or after a failed open is harmless: transferEnded is skipped and
        // the null checks skip the release.
        if (opened) { opened = false; transferEnded(); }
        if (call != null) call.cancel(); if (response != null) response.close(); call = null; response = null; stream = null; current = null;
    }
}
