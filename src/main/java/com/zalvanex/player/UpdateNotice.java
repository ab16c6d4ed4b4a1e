/*
 * Polls a release endpoint for an Android build and, when its versionCode exceeds the installed
 * one, shows a dialog leading to the download page. The host activity drives it: onForeground runs
 * a check at once and starts a five-minute repeat, onBackground stops the repeat,
 * onWindowFocusChanged retries a waiting dialog, and close ends everything. Requests run on one
 * background thread and their results are posted to the main looper, where the flags, the pending
 * release and the dialog are changed. The last valid release is cached in preferences, so a known
 * update survives a restart.
 */
package com.zalvanex.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Checks the release manifest and offers the download page when a newer version exists. */
class UpdateNotice {
    static final String DOWNLOAD = "https://vidora.example/downloads#android-update";
    /**
     * Five minutes: 5 × 60 × 1000 = 300,000 ms between repeated checks.
     */
    static final long CHECK_INTERVAL_MS = 5 * 60 * 1000L;

    final Activity activity;
    final AppApi api;
    final ExecutorService io = Executors.newSingleThreadExecutor();
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself after each run, so one chain keeps checking; it stops once foreground is
     * false or the notice is closed.
     */
    final Runnable repeat = new Runnable() { public void run() {
        if (!foreground || closed) return;
        check(false);
        ui.postDelayed(this, CHECK_INTERVAL_MS);
    }};
    AlertDialog dialog;
    JSONObject pending;
    /**
     * checking keeps only one request in flight; manualRequested remembers that a caller asked
     * explicitly during that request, so the result still produces a toast; pendingManual lets a
     * user-requested dialog ignore the one-day deferral.
     */
    boolean foreground, checking, pendingManual, manualRequested, closed;

    UpdateNotice(Activity activity, AppApi api) {
        this.activity = activity;
        this.api = api;
        try {
            // Restores the cached release, which becomes pending only if it is still newer than
            // the installed build; unreadable JSON is ignored.
            JSONObject saved = new JSONObject(prefs().getString("release", "{}"));
            if (newer(saved, installed())) pending = saved;
        } catch (Exception stale) {}
    }

    UpdateNotice(Activity activity) { this(activity, new AppApi()); }
    SharedPreferences prefs() { return activity.getSharedPreferences("updates", Context.MODE_PRIVATE); }

    /**
     * Falls back to Long.MAX_VALUE when the package can't be read, which makes newer() false, so
     * nothing is offered.
     */
    long installed() { try {
        PackageInfo p = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? p.getLongVersionCode() : p.versionCode;
    } catch (Exception e) { return Long.MAX_VALUE; }}

    static boolean valid(JSONObject m) {
        return m.optLong("versionCode", 0) > 0
            && m.optString("version").matches("[0-9]+(\\.[0-9]+){1,3}")
            && DOWNLOAD.equals(m.optString("downloadUrl"));
    }

    static boolean newer(JSONObject m, long installed) {
        return valid(m) && m.optLong("versionCode") > installed;
    }

    void onForeground() {
        if (closed) return;
        foreground = true;
        presentPending();
        check(false);
        // Removing before posting keeps repeated onForeground calls from starting a second timer
        // chain.
        ui.removeCallbacks(repeat);
        ui.postDelayed(repeat, CHECK_INTERVAL_MS);
    }

    void onBackground() {
        foreground = false;
        ui.removeCallbacks(repeat);
    }

    void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) presentPending();
    }

    boolean canPresent() {
        return foreground && !closed
            && !activity.isFinishing()
            && !activity.isDestroyed()
            && activity.hasWindowFocus();
    }

    void check(boolean manual) {
        if (closed) return;
        // Recorded before the in-flight test, so a manual request that arrives during an automatic
        // check still gets feedback from that check's result.
        manualRequested |= manual;
        if (checking) return;
        checking = true;
        io.execute(() -> {
            try {
                JSONObject release = api.get("/api/app/release").getJSONObject("android");
                if (!valid(release)) throw new IllegalArgumentException("Invalid release");
                // State is changed only on the main thread; closed is checked again because close
                // may have run while the request was in flight.
                ui.post(() -> {
                    checking = false;
                    if (closed) return;
                    boolean explicit = manualRequested;
                    manualRequested = false;
                    accept(release, explicit);
                });
            } catch (Exception e) {
                ui.post(() -> {
                    checking = false;
                    if (closed) return;
                    boolean explicit = manualRequested;
                    manualRequested = false;
                    if (explicit) Toast.makeText(activity,
                        "Could not check for updates. Try again later.", Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    void accept(JSONObject release, boolean manual) {
        if (!valid(release) || closed) return;
        // Every valid release is cached, even one that isn't newer, so an outdated saved offer is
        // replaced.
        prefs().edit().putString("release", release.toString()).apply();
        if (newer(release, installed())) {
            pending = release;
            pendingManual |= manual;
            presentPending();
        } else {
            pending = null;
            pendingManual = false;
            if (manual) Toast.makeText(activity,
                "You have the latest version", Toast.LENGTH_LONG).show();
        }
    }

    void show(JSONObject release) {
        // Marks the offer as user-requested, so presentPending shows it even if it was deferred.
        if (!newer(release, installed()) || closed) return;
        pending = release;
        pendingManual = true;
        presentPending();
    }

    void presentPending() {
        JSONObject release = pending;
        if (release == null || !canPresent()) return;
        // Only one dialog is shown at a time; the release stays pending for a later call.
        if (dialog != null && dialog.isShowing()) return;
        // Drops the offer once the installed build has caught up.
        if (!newer(release, installed())) { pending = null; return; }
        // Automatic offers wait until the deferral time stored for this versionCode;
        // user-requested ones skip that wait.
        if (!pendingManual && System.currentTimeMillis()
                < prefs().getLong("later:" + release.optLong("versionCode"), 0)) return;
        StringBuilder body = new StringBuilder("Vidora " + release.optString("version") + " is available.");
        JSONArray notes = release.optJSONArray("notes");
        // At most six notes are shown.
        if (notes != null) for (int i = 0; i < Math.min(notes.length(), 6); i++)
            body.append("\n\n• ").append(notes.optString(i));
        dialog = new AlertDialog.Builder(activity)
            .setTitle("Update available").setMessage(body.toString())
            .setPositiveButton("Download update", (d, w) -> { defer(release); download(); })
            .setNegativeButton("Later", (d, w) -> defer(release))
            .create();
        dialog.setOnCancelListener(d -> defer(release));
        dialog.show();
        // Cleared only after the dialog is shown, so a manual request blocked by missing focus or
        // an open dialog keeps its bypass for the next attempt.
        pendingManual = false;
    }

    /**
     * Stores now plus 24 × 60 × 60 × 1000 = 86,400,000 ms; every way of leaving the dialog calls
     * this, Download included, so the automatic prompt for that version stays quiet for a day.
     */
    void defer(JSONObject release) {
        prefs().edit().putLong("later:" + release.optLong("versionCode"),
            System.currentTimeMillis() + 24L * 60 * 60 * 1000).apply();
    }

    void download() {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DOWNLOAD)));
        } catch (ActivityNotFoundException e) {
            new AlertDialog.Builder(activity).setTitle("Download Vidora")
                .setMessage("Open vidora.example/downloads on your phone or computer, then transfer the Android APK to this device.")
                .setPositiveButton("Copy link", (d, w) -> ((ClipboardManager) activity
                    .getSystemService(Context.CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("Vidora update", DOWNLOAD)))
                .setNegativeButton("Close", null).show();
        }
    }

    void close() {
        closed = true;
        foreground = false;
        // Drops the repeat timer and any posted results, and shutdownNow stops the request thread;
        // closed is never reset, so every later call returns early.
        ui.removeCallbacksAndMessages(null);
        io.shutdownNow();
        if (dialog != null) dialog.dismiss();
    }
}
