/*
 * Reports to the app server's presence endpoint whether a channel is playing: once on each change
 * of channel or state, and every 30 seconds while playing. playing() and the tick work through a
 * main-looper Handler. send() copies the channel and the cookie on the calling thread, then posts
 * a JSON POST to a single background thread that ignores every failure. close() stops the
 * heartbeat, sends a last not-playing report if needed and shuts the executor down.
 */
package com.zalvanex.player;

import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

final class PlaybackPresence {
    /**
     * A single random session id per instance, so every report from this object carries the same
     * id.
     */
    final String session = UUID.randomUUID().toString(); final boolean tv; final Handler ui = new Handler(Looper.getMainLooper());
    final ExecutorService io = Executors.newSingleThreadExecutor(); final OkHttpClient http = new OkHttpClient.Builder().callTimeout(8, TimeUnit.SECONDS).followRedirects(false).build();
    String channel = ""; boolean active, closed;
    /**
     * The tick reschedules itself only while playback is active and close() has not run.
     */
    final Runnable tick = new Runnable() { @Override public void run() { if (active && !closed) { send(true); ui.postDelayed(this, 30000); } } };
    PlaybackPresence(boolean tv) { this.tv = tv; }
    void playing(String id, boolean value) {
        // A repeated call with the same id and state returns early, so the 30-second timer is not
        // restarted.
        if (closed) return; boolean changed = !channel.equals(id) || active != value; channel = id; active = value;
        // Removing the pending tick first keeps a single heartbeat chain running.
        if (!changed) return; ui.removeCallbacks(tick); send(value); if (value) ui.postDelayed(tick, 30000);
    }
    void send(boolean value) {
        final String currentChannel = channel;
        final String cookie = CookieManager.getInstance().getCookie(AppApi.ORIGIN);
        // Sends nothing when no channel is set or the WebView cookie store has no cookie for the
        // app origin.
        if (currentChannel == null || currentChannel.isEmpty() || cookie == null) return;
        io.execute(() -> {
            try {
                JSONObject body = new JSONObject().put("sessionId", session).put("channelId", currentChannel).put("playing", value).put("platform", tv ? "android-tv" : "android-phone");
                Request request = new Request.Builder().url(AppApi.endpoint() + "/api/app/presence").header("Origin", AppApi.ORIGIN).header("Cookie", cookie).post(RequestBody.create(body.toString(), MediaType.get("application/json"))).build();
                Response response = http.newCall(request).execute(); if (response != null) response.close();
            } catch (Exception ignored) {}
        });
    }
    void close() {
        // closed is set before the final report, and send() does not check it, so the not-playing
        // report still goes out. shutdown() lets reports already queued finish.
        if (closed) return; closed = true; ui.removeCallbacks(tick); if (active) { active = false; send(false); } io.shutdown();
    }
}
