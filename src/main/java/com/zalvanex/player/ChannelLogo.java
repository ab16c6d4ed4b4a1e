package com.zalvanex.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Puts a channel's logo into an image view: fetched and decoded off the main thread, kept in a
 * small memory cache, and set only while the view still stands for that address. An empty address
 * or a failed fetch leaves the view empty, so the initials beneath it show.
 */
final class ChannelLogo {
    static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override protected int sizeOf(String url, Bitmap bitmap) { return bitmap.getByteCount(); }
    };
    static final OkHttpClient CLIENT = new OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build();
    static final ExecutorService IO = Executors.newFixedThreadPool(2);
    static final Handler UI = new Handler(Looper.getMainLooper());

    private ChannelLogo() {}

    static void bind(ImageView view, String url) {
        view.setTag(url);
        Bitmap cached = url == null || url.isEmpty() ? null : CACHE.get(url);
        if (cached != null) view.setImageBitmap(cached);
        else view.setImageDrawable(null);
        if (cached != null || url == null || url.isEmpty()) return;
        IO.execute(() -> {
            Bitmap bitmap = null;
            try (Response response = CLIENT.newCall(new Request.Builder().url(url).build()).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    byte[] bytes = response.body().bytes();
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                }
            } catch (Exception ignored) {}
            Bitmap loaded = bitmap;
            if (loaded != null) CACHE.put(url, loaded);
            UI.post(() -> { if (loaded != null && url.equals(view.getTag())) view.setImageBitmap(loaded); });
        });
    }
}
