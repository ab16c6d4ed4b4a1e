package com.zalvanex.player;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

class AppApi {
    static final String ORIGIN = "https://tv.example";
    private final OkHttpClient client;
    private final String endpoint;

    AppApi() {
        // Redirects are not followed, so a 3xx reply counts as unsuccessful and ends in the
        // generic HTTP error below.
        this(new OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).followRedirects(false).build(), endpoint());
    }

    /** Where the service is reached: the system property "zalvanex.endpoint", else ORIGIN. */
    static String endpoint() { return System.getProperty("zalvanex.endpoint", ORIGIN); }

    AppApi(OkHttpClient client, String endpoint) {
        this.client = client;
        this.endpoint = endpoint;
    }

    JSONObject get(String path) throws Exception {
        return send(new Request.Builder().url(endpoint + path).get());
    }

    void login(String email, String password) throws Exception {
        JSONObject body = new JSONObject().put("email", email).put("password", password).put("return_to", "/player");
        send(new Request.Builder().url(endpoint + "/api/auth/login").post(RequestBody.create(body.toString(), MediaType.get("application/json"))).header("Origin", ORIGIN));
    }

    JSONObject register(String name, String email, String password) throws Exception {
        return send(new Request.Builder().url(endpoint + "/api/auth/register").post(RequestBody.create(new JSONObject().put("name", name).put("email", email).put("password", password).toString(), MediaType.get("application/json"))).header("Origin", ORIGIN));
    }

    private JSONObject send(Request.Builder builder) throws Exception {
        // Cookies are read and stored under ORIGIN, not endpoint, in the WebView cookie store, so
        // these requests share its session.
        String cookies = android.webkit.CookieManager.getInstance().getCookie(ORIGIN);
        if (cookies != null) builder.header("Cookie", cookies);
        try (Response response = client.newCall(builder.build()).execute()) {
            for (String cookie : response.headers("Set-Cookie")) {
                android.webkit.CookieManager.getInstance().setCookie(ORIGIN, cookie);
            }
            // Flushing writes the stored cookies to disk, so the session survives a process
            // restart.
            android.webkit.CookieManager.getInstance().flush();
            if (response.body() == null) throw new IOException("The connection returned no data.");
            String body = response.body().string();
            // The whole body is read before this check. The limit counts characters: 16 × 1024 ×
            // 1024 = 16,777,216.
            if (body.length() > 16 * 1024 * 1024) throw new IOException("The catalog is too large.");
            // The server's own error text is used only for registration or a 403, and only when it
            // is non-empty and under 200 characters. Otherwise the messages below apply.
            if (!response.isSuccessful() && (builder.build().url().encodedPath().equals("/api/auth/register") || response.code() == 403)) {
                String message = "";
                try {
                    message = new JSONObject(body).optString("error", "");
                } catch (Exception ignored) {
                }
                if (!message.isEmpty() && message.length() < 200)
                    throw new ApiError(response.code(), message);
            }
            if (!response.isSuccessful()) {
                // A 401 on login means the credentials did not match; on any other path it means
                // the session ended.
                String message = response.code() == 401
                        ? builder.build().url().encodedPath().equals("/api/auth/login")
                        ? "The email address or password did not match."
                        : "Your Zalvanex session expired. Sign in again."
                        : "Zalvanex returned HTTP " + response.code() + ". Retry the request.";
                throw new ApiError(response.code(), message);
            }
            // Even a successful reply must be a JSON object, so login also fails on an empty or
            // non-object body.
            try {
                return new JSONObject(body);
            } catch (JSONException e) {
                throw new IOException("Zalvanex returned an unreadable response.");
            }
        }
    }

    void logout() {
        // This clears every cookie in the shared store, not only those for ORIGIN.
        android.webkit.CookieManager.getInstance().removeAllCookies(null);
        android.webkit.CookieManager.getInstance().flush();
    }

    static final class ApiError extends IOException {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
