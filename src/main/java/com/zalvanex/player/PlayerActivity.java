/*
 * Plays one live TV channel at a time and lets the viewer switch channels, sources, tracks and
 * layout without leaving the screen. A channel id is resolved into a playback profile JSON on the
 * single io thread by loadProfile; on the UI thread the result becomes profile and channelId, and
 * start() parses it into a fresh ExoPlayer with optional ClearKey DRM. Errors, and buffering that
 * lasts 30 seconds, go through tryAlternate, which asks SourceFallback for another source of the
 * same channel when auto-switch is on. refreshGeneration, refreshingSource, leaving and foreground
 * are shared by the UI thread and the posted callbacks, and they drop results that arrive too
 * late. The whole view tree is built in code, and fullscreen, picture-in-picture and configuration
 * changes resize the player frame.
 */
package com.zalvanex.player;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PictureInPictureParams;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Rational;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.dash.DefaultDashChunkSource;
import androidx.media3.exoplayer.dash.manifest.DashManifestParser;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.LocalMediaDrmCallback;
import androidx.media3.exoplayer.drm.MediaDrmCallback;
import androidx.media3.exoplayer.drm.MediaDrmCallbackException;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity expects a "profile" extra holding a playback profile JSON and a "channelId" extra.
 * All fields are read and written on the main thread; only network calls run on io, and they post
 * their results back with runOnUiThread.
 */
public class PlayerActivity extends Activity {
    String profile;
    ExoPlayer player;
    PlayerView view;
    LinearLayout header, quickActions, details, controls, overlayTop, root;
    LinearLayout errorOverlay;
    FrameLayout playerFrame, overlay;
    TextView title, status, errorMessage;
    TextView sourceLabel, category, now, next, playPause, channelAction, qualityLabel;
    ImageButton playButton, favorite;
    TextView overlayTitle;
    PlayerChannelList channelList;
    PlayerChannels channelDrawer;
    PlaybackPresence presence;
    AppApi api;
    /**
     * This is the id of the channel being played or tried. It is replaced when a profile loads for
     * a new id, or just before an alternate source is tried after a failed load.
     */
    String channelId = "";
    /**
     * Having one thread means profile and guide requests run one after another, in the order they
     * were queued. It is shut down in onDestroy, and pending tasks are interrupted then.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * hadPlaybackError is set by a fallback switch or by a final failure and cleared by start().
     * While it is set, player state changes no longer overwrite the status text, and Back leaves
     * at once.
     */
    boolean fullscreen, controlsVisible = true, hadPlaybackError;
    boolean leaving;
    /**
     * This flag is true while a loadProfile request is in flight. tryAlternate and the stall
     * runnable check it, so a second source switch can't start on top of a pending one.
     */
    boolean refreshingSource;
    /**
     * The generation counts up on each loadProfile, on leavePlayer and on onDestroy. Each request
     * captures its own number and throws away its result when the number no longer matches.
     */
    int refreshGeneration;
    /**
     * resumeAfterStop holds the playWhenReady value saved in onStop, so onStart resumes only if
     * playback was wanted before the activity was stopped.
     */
    boolean foreground = true, resumeAfterStop;
    /**
     * Index into the Fit, Zoom, Stretch choices of the picture size dialog. It lets the dialog
     * open with the current mode selected.
     */
    int aspect;
    final Handler ui = new Handler(Looper.getMainLooper());
    final SourceFallback fallback = new SourceFallback();
    /**
     * The stall check runs 30 seconds after watchBuffer arms it. It switches source only if the
     * player is still buffering, still wants to play and no refresh is pending.
     */
    final Runnable stalled = () -> {
        if (foreground && player != null && player.getPlayWhenReady()
                && player.getPlaybackState() == Player.STATE_BUFFERING && !refreshingSource) tryAlternate();
    };
    /**
     * Each call first removes any pending stall check, so only one uninterrupted 30-second
     * buffering spell with playWhenReady set triggers tryAlternate. The player listeners call it
     * on each playback-state and playWhenReady change, and onStart calls it after returning to the
     * foreground.
     */
    void watchBuffer() {
        ui.removeCallbacks(stalled);
        if (foreground && player != null && player.getPlayWhenReady()
                && player.getPlaybackState() == Player.STATE_BUFFERING) ui.postDelayed(stalled, 30_000);
    }
    /**
     * Auto-hide for the overlay. showControls schedules it 5 seconds ahead, and taps on the
     * overlay or the video run it at once.
     */
    final Runnable hideControls = () -> {
        if (overlay != null) {
            controlsVisible = false;
            overlay.setVisibility(View.GONE);
        }
    };

    /**
     * Called once from onCreate. A subclass can override it to supply a different AppApi.
     */
    AppApi createApi() { return new AppApi(); }

    /**
     * Builds the layout (header, player frame, details, quick actions, channel list) before any
     * playback starts. start() writes into title, status and errorOverlay, so they must exist
     * first.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        api = createApi();
        presence = new PlaybackPresence(isTv());
        // Keep-awake is a saved preference, applied once as a window flag for the life of this
        // activity.
        if (new ViewingState(this).keepAwake()) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        profile = getIntent().getStringExtra("profile");
        channelId = getIntent().getStringExtra("channelId");
        // Starts fallback tracking at the channel the activity was opened with, before any source
        // can fail.
        fallback.reset(channelId);
        root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);
        Ui.inset(this, root);

        header = Ui.row(this);
        Ui.pad(header, 8, 6, 8, 6);
        ImageButton back = Ui.bareIcon(this, "back", "Back to channels");
        back.setOnClickListener(v -> leavePlayer());
        header.addView(back, Ui.lp(this, 44, 44));
        LinearLayout titles = Ui.column(this);
        Ui.pad(titles, 14, 0, 8, 0);
        title = Ui.text(this, "Live TV", 17, Ui.TEXT, true);
        Ui.ellipsize(title, 2);
        category = Ui.text(this, "", 11, Ui.MUTED, false);
        titles.addView(title);
        Ui.gap(titles, 4);
        titles.addView(category);
        // Zero width with weight 1 lets the titles take whatever the two 44dp icons leave.
        header.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        favorite = Ui.bareIcon(this, "star", "Add to favourites");
        header.addView(favorite, Ui.lp(this, 44, 44));
        favorite.setOnClickListener(v -> { new ViewingState(this).toggle(channelId); updateFavorite(); });
        root.addView(header);

        playerFrame = new FrameLayout(this);
        playerFrame.setBackgroundColor(Color.BLACK);
        view = new PlayerView(this);
        view.setUseController(false);
        view.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
        view.setControllerShowTimeoutMs(3000);
        view.setKeepContentOnPlayerReset(true);
        view.setFullscreenButtonClickListener(this::setFullscreen);
        view.setShowNextButton(false);
        view.setShowPreviousButton(false);
        // -1 is MATCH_PARENT, so the video fills the frame.
        playerFrame.addView(view, new FrameLayout.LayoutParams(-1, -1));
        // This must run after playerFrame and view exist, because it adds the control overlay to
        // playerFrame and sets view's click listener. The overlay is added before errorOverlay, so
        // an error panel draws above the controls.
        buildControls();
        errorOverlay = Ui.column(this);
        errorOverlay.setGravity(Gravity.CENTER);
        errorOverlay.setBackgroundColor(0xEE0B1018);
        Ui.pad(errorOverlay, 20, 16, 20, 16);
        errorMessage = Ui.text(this, "", 15, Ui.TEXT, false);
        errorMessage.setGravity(Gravity.CENTER);
        errorOverlay.addView(errorMessage);
        Ui.gap(errorOverlay, 12);
        LinearLayout actions = Ui.row(this);
        actions.setGravity(Gravity.CENTER);
        TextView retry = Ui.pill(this, "Retry", true);
        retry.setOnClickListener(v -> refreshSource());
        actions.addView(retry, Ui.lp(this, ViewGroup.LayoutParams.WRAP_CONTENT, 44));
        actions.addView(new View(this), Ui.lp(this, 8, 1));
        TextView leave = Ui.pill(this, "Back to channels", false);
        leave.setOnClickListener(v -> leavePlayer());
        actions.addView(leave, Ui.lp(this, ViewGroup.LayoutParams.WRAP_CONTENT, 44));
        errorOverlay.addView(actions);
        errorOverlay.setVisibility(View.GONE);
        playerFrame.addView(errorOverlay, new FrameLayout.LayoutParams(-1, -1));
        // The 230dp height is only a starting value; updateLayout below replaces it with a height
        // based on screen width.
        root.addView(playerFrame, Ui.lp(this, -1, 230));

        LinearLayout below = Ui.column(this);
        // The tag is the handle that setFullscreen and onPictureInPictureModeChanged use through
        // findViewWithTag to hide the whole lower section.
        below.setTag("details");
        details = Ui.column(this);
        details.setBackground(Ui.shape(this, Ui.SURFACE, 0, 0));
        Ui.pad(details, 18, 15, 18, 14);
        LinearLayout topInfo = Ui.row(this);
        LinearLayout programme = Ui.column(this);
        now = Ui.text(this, "On air now", 20, Ui.TEXT, true);
        Ui.ellipsize(now, 2);
        programme.addView(now);
        Ui.gap(programme, 4);
        next = Ui.text(this, "Programme information unavailable", 11, Ui.MUTED, false);
        Ui.ellipsize(next, 2);
        programme.addView(next);
        topInfo.addView(programme, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView playerOptions = Ui.pill(this, "Options", false);
        playerOptions.setBackground(Ui.shape(this, Ui.SURFACE, Ui.BORDER, 12));
        playerOptions.setContentDescription("Player options");
        playerOptions.setOnClickListener(v -> showOptions());
        playerOptions.setText("•••");
        topInfo.addView(playerOptions, Ui.lp(this, 48, 44));
        details.addView(topInfo);
        LinearLayout metadata = Ui.row(this);
        status = Ui.text(this, "Connecting…", 11, Ui.MUTED, false);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        metadata.addView(status, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        sourceLabel = Ui.text(this, "", 10, Ui.MUTED, false);
        metadata.addView(sourceLabel);
        Ui.gap(details, 8);
        details.addView(metadata);
        below.addView(details);

        quickActions = Ui.row(this);
        Ui.pad(quickActions, 14, 10, 14, 10);
        String[] quick = {"Audio", "Quality", "Sources"};
        String[] quickIcons = {"audio", "quality", "signal"};
        // The three quick actions are built from parallel label and icon arrays. The final copy
        // index is needed because the lambda can't capture the loop variable.
        for (int i = 0; i < 3; i++) {
            LinearLayout button = Ui.row(this);
            button.setGravity(Gravity.CENTER);
            button.setBackground(Ui.card(this, quick[i]));
            button.setClickable(true);
            button.setFocusable(true);
            ImageView icon = new ImageView(this);
            icon.setImageDrawable(new Ui.Symbol(quickIcons[i], Ui.MUTED));
            button.addView(icon, Ui.lp(this, 18, 18));
            TextView label = Ui.text(this, quick[i], 12, Ui.TEXT, true);
            Ui.pad(label, 8, 0, 0, 0);
            button.addView(label);
            button.setContentDescription(quick[i]);
            int index = i;
            button.setOnClickListener(v -> {
                // Index 0 opens audio tracks, 1 opens video tracks, and 2 opens the source
                // chooser.
                if (index == 0) TrackControls.show(this, player, C.TRACK_TYPE_AUDIO);
                else if (index == 1) TrackControls.show(this, player, C.TRACK_TYPE_VIDEO);
                else showSources();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Ui.dp(this, 44), 1);
            lp.setMargins(Ui.dp(this, 4), 0, Ui.dp(this, 4), 0);
            quickActions.addView(button, lp);
        }
        below.addView(quickActions);
        View divider = new View(this);
        divider.setBackgroundColor(Ui.BORDER);
        below.addView(divider, Ui.lp(this, -1, 1));
        // Picking a channel in the inline list goes through openChannel, the same path as zapping
        // and the drawer.
        channelList = new PlayerChannelList(this, isTv(), channelId, this::openChannel);
        Ui.pad(channelList, 16, 8, 16, 0);
        // Zero height with weight 1 makes the list fill the space left below the fixed-height
        // sections.
        below.addView(channelList, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(below, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        updateSourceLabel();
        updateFavorite();
        updateLayout();
        // The title and group are shown early from the launch profile; if parsing fails the
        // defaults stay, and start() reports the problem when it parses the same JSON again.
        try {
            JSONObject entry = new JSONObject(profile).getJSONObject("channel");
            title.setText(entry.getString("name"));
            category.setText(entry.optString("group"));
        } catch (Exception ignored) {}
        if (startMedia()) start();
        // On a TV the player goes fullscreen at once and the phone layout is never shown.
        if (isTv()) setFullscreen(true);
        loadSchedule();
    }

    void buildControls() {
        overlay = new FrameLayout(this);
        // The dark-clear-dark gradient keeps the top and bottom control rows readable over bright
        // video.
        GradientDrawable shade = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xAA000000, 0x00000000, 0xBB000000});
        overlay.setBackground(shade);
        overlay.setOnClickListener(v -> hideControls.run());
        playerFrame.addView(overlay, new FrameLayout.LayoutParams(-1, -1));

        overlayTop = Ui.row(this);
        Ui.pad(overlayTop, 8, 2, 8, 0);
        ImageButton back = Ui.bareIcon(this, "back", "Back to channels");
        back.setOnClickListener(v -> leavePlayer());
        overlayTop.addView(back, Ui.lp(this, 44, 44));
        overlayTitle = Ui.text(this, "Live TV", 13, Ui.TEXT, true);
        Ui.ellipsize(overlayTitle, 1);
        overlayTop.addView(overlayTitle, new LinearLayout.LayoutParams(0, -2, 1));
        overlayTop.addView(Ui.text(this, "● LIVE", 10, Ui.ACCENT, true));
        ImageButton overlayOptions = Ui.bareIcon(this, "settings", "Player options");
        overlayOptions.setOnClickListener(v -> showOptions());
        overlayTop.addView(overlayOptions, Ui.lp(this, 44, 44));
        // The top bar with back, title, LIVE and options is shown only in fullscreen, because
        // updateLayout hides it otherwise.
        overlay.addView(overlayTop, new FrameLayout.LayoutParams(-1, Ui.dp(this, 48), Gravity.TOP));

        controls = Ui.row(this);
        controls.setGravity(Gravity.CENTER);
        ImageButton prev = Ui.bareIcon(this, "previous-channel", "Previous channel");
        prev.setOnClickListener(v -> zap(-1));
        controls.addView(prev, Ui.lp(this, 48, 48));
        playButton = Ui.bareIcon(this, "pause", "Pause");
        playButton.setBackground(Ui.shape(this, 0xEEF4F7F8, 0, 40));
        Ui.pad(playButton, 18, 18, 18, 18);
        // The button toggles on playWhenReady rather than isPlaying, so a press during buffering
        // pauses instead of calling play() again. Afterwards the icon updates and the auto-hide
        // timer restarts.
        playButton.setOnClickListener(v -> {
            if (player != null) {
                if (player.getPlayWhenReady()) player.pause();
                else player.play();
                updatePlaybackControls();
                showControls();
            }
        });
        LinearLayout.LayoutParams playLp = Ui.lp(this, 68, 68);
        playLp.leftMargin = Ui.dp(this, 18);
        playLp.rightMargin = Ui.dp(this, 18);
        controls.addView(playButton, playLp);
        playPause = Ui.text(this, "Pause", 12, Ui.TEXT, true);
        ImageButton next = Ui.bareIcon(this, "next-channel", "Next channel");
        next.setOnClickListener(v -> zap(1));
        controls.addView(next, Ui.lp(this, 48, 48));
        overlay.addView(controls, new FrameLayout.LayoutParams(-1, Ui.dp(this, 68), Gravity.CENTER));

        LinearLayout bottom = Ui.row(this);
        Ui.pad(bottom, 14, 0, 8, 0);
        qualityLabel = Ui.text(this, "Auto", 11, Ui.TEXT, true);
        qualityLabel.setContentDescription("Video quality");
        qualityLabel.setBackground(Ui.quiet(this, false));
        qualityLabel.setFocusable(true);
        qualityLabel.setClickable(true);
        Ui.pad(qualityLabel, 8, 10, 8, 10);
        qualityLabel.setOnClickListener(v -> TrackControls.show(this, player, C.TRACK_TYPE_VIDEO));
        bottom.addView(qualityLabel, new LinearLayout.LayoutParams(0, -1, 1));
        channelAction = Ui.pill(this, "Channels", false);
        channelAction.setBackground(Ui.quiet(this, false));
        channelAction.setTextColor(Ui.TEXT);
        channelAction.setOnClickListener(v -> showChannels());
        bottom.addView(channelAction, Ui.lp(this, 100, 44));
        ImageButton full = Ui.bareIcon(this, "fullscreen", "Toggle fullscreen");
        full.setOnClickListener(v -> setFullscreen(!fullscreen));
        bottom.addView(full, Ui.lp(this, 44, 44));
        overlay.addView(bottom, new FrameLayout.LayoutParams(-1, Ui.dp(this, 46), Gravity.BOTTOM));

        // Tapping the video toggles the overlay, while tapping the visible overlay hides it.
        // Together they act as a show/hide switch.
        view.setOnClickListener(v -> { if (controlsVisible) hideControls.run(); else showControls(); });
    }

    /**
     * Opens a bottom sheet on phones or a centred dialog on TV. The auto-hide is cancelled while
     * it is open, and any dismissal shows the controls again with a fresh timer.
     */
    void showOptions() {
        ui.removeCallbacks(hideControls);
        Dialog sheet = new Dialog(this);
        sheet.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout column = Ui.column(this);
        column.setBackground(Ui.shape(this, Ui.SURFACE, 0, 24));
        Ui.pad(column, 22, 16, 22, 24);
        LinearLayout header = Ui.row(this);
        TextView title = Ui.text(this, "Playback", 25, Ui.TEXT, true);
        header.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        ImageButton close = Ui.bareIcon(this, "close", "Close player options");
        close.setOnClickListener(v -> sheet.dismiss());
        header.addView(close, Ui.lp(this, 44, 44));
        column.addView(header);
        column.addView(Ui.text(this, "Make this channel work for you.", 12, Ui.MUTED, false));
        Ui.gap(column, 18);
        String[] labels = {"Video quality", "Audio language", "Subtitles", "Stream sources", "Picture size",
                "Retry this channel", "Mini player"};
        // Seven entries include "Mini player", which appears only on non-TV devices that report
        // picture-in-picture support; otherwise the loop stops after the first six labels.
        int count = (!isTv() && getPackageManager().hasSystemFeature("android.software.picture_in_picture")) ? 7 : 6;
        for (int i = 0; i < count; i++) {
            TextView item = Ui.pill(this, labels[i] + "   ›", false);
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setBackground(Ui.quiet(this, false));
            item.setTextColor(Ui.TEXT);
            column.addView(item, Ui.lp(this, -1, 50));
            final int action = i;
            item.setOnClickListener(v -> {
                sheet.dismiss();
                // The order here is video, audio, text, which is not the order of the quick action
                // row (audio, video, sources).
                if (action < 3) TrackControls.show(this, player,
                        action == 0 ? C.TRACK_TYPE_VIDEO : action == 1 ? C.TRACK_TYPE_AUDIO : C.TRACK_TYPE_TEXT);
                else if (action == 3) showSources();
                else if (action == 4) new AlertDialog.Builder(this)
                        .setTitle("Picture size")
                        .setSingleChoiceItems(new String[]{"Fit", "Zoom", "Stretch"}, aspect,
                                (dialog, which) -> {
                                    // Choice 0 is Fit, 1 is Zoom and 2 is Stretch, which maps to
                                    // RESIZE_MODE_FILL. Any other value falls back to Fit.
                                    aspect = which;
                                    view.setResizeMode(which == 1 ? AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                                            : which == 2 ? AspectRatioFrameLayout.RESIZE_MODE_FILL
                                            : AspectRatioFrameLayout.RESIZE_MODE_FIT);
                                    dialog.dismiss();
                                    showControls();
                                }).show();
                else if (action == 5) refreshSource();
                else enterMiniPlayer();
            });
        }
        sheet.setContentView(column);
        sheet.setOnDismissListener(v -> showControls());
        sheet.show();
        // The window attributes are set after show(), once the dialog has its window.
        Window window = sheet.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setGravity(isTv() ? Gravity.CENTER : Gravity.BOTTOM);
            // On TV the dialog is 420dp wide; on phones it is full width (-1). In both cases -2
            // wraps the content height.
            window.setLayout(isTv() ? Ui.dp(this, 420) : -1, -2);
            window.setDimAmount(0.45f);
        }
    }

    /**
     * Checks the current configuration's UI mode type, so the answer follows the device's TV mode
     * and not its screen size.
     */
    boolean isTv() {
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Showing the controls does nothing once leavePlayer has run. Otherwise any earlier auto-hide
     * is replaced by one due 5 seconds from now.
     */
    void showControls() {
        if (leaving) return;
        controlsVisible = true;
        overlay.setVisibility(View.VISIBLE);
        ui.removeCallbacks(hideControls);
        ui.postDelayed(hideControls, 5000);
    }

    /**
     * The label, icon and description follow playWhenReady, so they show "Pause" while a wanted
     * stream buffers. The quality badge is rebuilt from the current track limits and the decoded
     * video format.
     */
    void updatePlaybackControls() {
        boolean playing = player != null && player.getPlayWhenReady();
        if (playPause != null) playPause.setText(playing ? "Pause" : "Play");
        if (playButton != null) {
            playButton.setImageDrawable(new Ui.Symbol(playing ? "pause" : "play", Ui.BG));
            playButton.setContentDescription(playing ? "Pause" : "Play");
        }
        if (player != null && qualityLabel != null) {
            qualityLabel.setText(VideoQuality.badge(player.getTrackSelectionParameters(),
                    player.getVideoFormat()));
        }
    }

    /**
     * Example: with three sources and the current one second, the label reads "Source 2 of 3 ·
     * Auto on". A channel with one source shows an empty label.
     */
    void updateSourceLabel() {
        int count = ChannelLibrary.sources(channelId).size();
        if (sourceLabel != null) sourceLabel.setText(count > 1
                ? "Source " + ChannelLibrary.sourceNumber(channelId) + " of " + count
                + " · Auto " + (new ViewingState(this).autoSwitch() ? "on" : "off") : "");
    }

    /**
     * Sources are listed as "Source 1…n" in library order. The current id selects its row, or row
     * 0 if it isn't found.
     */
    void showSources() {
        List<Channel> sources = ChannelLibrary.sources(channelId);
        String[] names = new String[sources.size()];
        int selected = 0;
        for (int i = 0; i < names.length; i++) {
            names[i] = "Source " + (i + 1);
            if (sources.get(i).id.equals(channelId)) selected = i;
        }
        ui.removeCallbacks(hideControls);
        boolean autoSwitch = new ViewingState(this).autoSwitch();
        AlertDialog.Builder chooser = new AlertDialog.Builder(this)
                .setTitle("Stream sources")
                .setNeutralButton("Auto-switch: " + (autoSwitch ? "On" : "Off"), (d, w) -> {
                    new ViewingState(this).autoSwitch(!autoSwitch);
                    // autoSwitch holds the old value, so this runs when auto-switch is being
                    // turned on. The fallback is reset so that every alternate can be tried again.
                    if (!autoSwitch) fallback.reset(channelId);
                    updateSourceLabel();
                    // Rearms the stall timer for the new setting; tryAlternate itself checks
                    // whether auto-switch is on.
                    watchBuffer();
                    showControls();
                })
                .setNegativeButton("Close", (d, w) -> showControls());
        // The single-choice list appears only when there is more than one source. With one source
        // the dialog shows a message and its two buttons.
        if (sources.size() > 1) {
            chooser.setSingleChoiceItems(names, selected, (d, w) -> {
                d.dismiss();
                openChannel(sources.get(w));
            });
        } else chooser.setMessage("This channel has one saved source.");
        chooser.show();
    }

    /**
     * Outside fullscreen, the inline list is on screen, so its search field is focused and the
     * keyboard is requested. In fullscreen, a drawer dialog opens, and only one can be open at a
     * time.
     */
    void showChannels() {
        if (!fullscreen) { channelList.search.requestFocus();
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(channelList.search, InputMethodManager.SHOW_IMPLICIT); return; }
        if (channelDrawer != null && channelDrawer.isShowing()) return;
        ui.removeCallbacks(hideControls);
        channelDrawer = new PlayerChannels(this, isTv(), channelId, this::openChannel);
        // The drawer reuses the guide data the inline list has already loaded, so it doesn't fetch
        // it again.
        channelDrawer.browser.guide(channelList.guide);
        channelDrawer.setOnDismissListener(d -> showControls());
        channelDrawer.show();
    }

    /**
     * direction is +1 for next and -1 for previous. Nothing happens when the library has no
     * neighbour or the neighbour is the current channel, as with a one-channel list.
     */
    void zap(int direction) {
        Channel neighbour = ChannelLibrary.adjacent(channelId, direction);
        if (neighbour != null && !neighbour.id.equals(channelId)) openChannel(neighbour);
    }

    /**
     * Resets fallback for the new id and loads its profile without the fresh flag and with the
     * normal status text. Calls made while leaving or after destruction are ignored.
     */
    void openChannel(Channel next) {
        if (leaving || isDestroyed()) return;
        fallback.reset(next.id);
        loadProfile(next.id, false, false);
    }

    /**
     * Picture-in-picture is tried only off TV and only while media is actually playing, with a
     * 16:9 frame. If the system refuses or throws IllegalStateException, the hidden controls come
     * back.
     */
    void enterMiniPlayer() {
        if (!isTv() && player != null && player.isPlaying()) {
            ui.removeCallbacks(hideControls);
            hideControls.run();
            try {
                PictureInPictureParams params = new PictureInPictureParams.Builder()
                        .setAspectRatio(new Rational(16, 9)).build();
                if (!enterPictureInPictureMode(params)) showControls();
            } catch (IllegalStateException e) { showControls(); }
        }
    }

    /**
     * In picture-in-picture, everything but the video is hidden. On leaving it, the fullscreen
     * state decides what returns. The frame height is 9/16 of the width capped at 400dp: at 360dp
     * wide it is 360*9/16 = 202dp, at 800dp it would be 450 and becomes 400.
     */
    @Override public void onPictureInPictureModeChanged(boolean inPip, Configuration configuration) {
        super.onPictureInPictureModeChanged(inPip, configuration);
        header.setVisibility(inPip || fullscreen ? View.GONE : View.VISIBLE);
        root.findViewWithTag("details").setVisibility(inPip || fullscreen ? View.GONE : View.VISIBLE);
        overlay.setVisibility(inPip ? View.GONE : View.VISIBLE);
        controlsVisible = !inPip;
        if (!inPip) showControls();
        playerFrame.setLayoutParams(new LinearLayout.LayoutParams(-1,
                inPip || fullscreen ? ViewGroup.LayoutParams.MATCH_PARENT
                        : Ui.dp(this, Math.min(configuration.screenWidthDp * 9 / 16, 400))));
    }

    /**
     * Only key-down events are handled here. Channel up and down zap, Menu opens channels, and
     * Play/Pause toggles on isPlaying. Each of these is consumed.
     */
    @Override public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == android.view.KeyEvent.KEYCODE_CHANNEL_UP) {
                zap(1); return true; }
            if (event.getKeyCode() == android.view.KeyEvent.KEYCODE_CHANNEL_DOWN) {
                zap(-1); return true; }
            if (event.getKeyCode() == android.view.KeyEvent.KEYCODE_MENU) {
                showChannels(); return true; }
            if (event.getKeyCode() == android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                if (player != null) {
                    if (player.isPlaying()) player.pause(); else player.play();
                    updatePlaybackControls();
                }
                return true;
            }
            // On TV, any other key while the controls are visible cancels the pending auto-hide,
            // so the controls don't vanish while being navigated.
            if (isTv() && controlsVisible) ui.removeCallbacks(hideControls);
            // DPAD_UP through DPAD_CENTER cover the four directions and centre. When the controls
            // are hidden, the first such press only reveals them and focuses the play button, and
            // the event is consumed.
            if (isTv() && !controlsVisible && event.getKeyCode() >= android.view.KeyEvent.KEYCODE_DPAD_UP
                    && event.getKeyCode() <= android.view.KeyEvent.KEYCODE_DPAD_CENTER) {
                showControls(); playButton.requestFocus(); return true; }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * The favourite state is read again from ViewingState each time, so the star also follows a
     * channel switch.
     */
    void updateFavorite() {
        boolean saved = new ViewingState(this).favorite(channelId);
        favorite.setImageDrawable(new Ui.Symbol(saved ? "star-fill" : "star", saved ? Ui.ACCENT : Ui.TEXT));
        favorite.setContentDescription(saved ? "Remove from favourites" : "Add to favourites");
    }

    /**
     * Stores the mode, then shows controls, hides or shows the header and details, and toggles the
     * system bars. It locks phones to landscape and recomputes the frame height through
     * updateLayout.
     */
    void setFullscreen(boolean next) {
        fullscreen = next;
        showControls();
        view.setFullscreenButtonState(next);
        header.setVisibility(next ? View.GONE : View.VISIBLE);
        root.findViewWithTag("details").setVisibility(next ? View.GONE : View.VISIBLE);
        // On API 30 and above the insets controller hides the bars, and a swipe reveals them
        // briefly. Older releases use the immersive-sticky flag set instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                int bars = WindowInsets.Type.systemBars();
                if (next) controller.hide(bars);
                else controller.show(bars);
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else getWindow().getDecorView().setSystemUiVisibility(next
                ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN : View.SYSTEM_UI_FLAG_VISIBLE);
        // Only phones are forced into sensor landscape in fullscreen. Leaving fullscreen, or being
        // on TV, returns orientation to unspecified.
        setRequestedOrientation(next && !isTv() ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        updateLayout();
    }

    /**
     * The overlay's top bar and Channels button exist only in fullscreen. The frame fills the
     * parent there; otherwise its height is a 16:9 box capped at 400dp, so 411dp wide gives
     * 411*9/16 = 231dp.
     */
    void updateLayout() {
        if (overlayTop != null) overlayTop.setVisibility(fullscreen ? View.VISIBLE : View.GONE);
        if (channelAction != null) channelAction.setVisibility(fullscreen ? View.VISIBLE : View.GONE);
        int width = getResources().getConfiguration().screenWidthDp;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1,
                fullscreen ? ViewGroup.LayoutParams.MATCH_PARENT
                        : Ui.dp(this, Math.min(width * 9 / 16, 400)));
        playerFrame.setLayoutParams(params);
    }

    /**
     * Fetches the guide for the current channel on io. The result is dropped if the activity is
     * gone or the channel changed while the request ran. Any failure leaves the placeholder texts
     * in place.
     */
    void loadSchedule() {
        if (channelId == null || channelId.isEmpty()) return;
        final String wanted = channelId;
        io.execute(() -> {
            try {
                GuideData data = new GuideData(api.get("/api/app/guide?channel="
                        + URLEncoder.encode(wanted, "UTF-8")));
                GuideData.Entry schedule = data.entries.get(wanted);
                runOnUiThread(() -> {
                    if (isDestroyed() || !wanted.equals(channelId)) return;
                    // The list gets the guide data even when its status isn't "ready". Only the
                    // now/next texts need a ready entry with a current programme.
                    channelList.guide(data);
                    if (!data.status.equals("ready") || schedule == null || schedule.now == null) return;
                    now.setText(schedule.now.title);
                    // This builds two lines, "start – stop" and, when a next programme exists,
                    // "Next · title".
                    next.setText(GuideData.time(schedule.now.start) + " – "
                            + GuideData.time(schedule.now.stop)
                            + (schedule.next != null ? "\nNext · " + schedule.next.title : ""));
                });
            } catch (Exception ignored) {}
        });
    }

    /**
     * The drawer is resized and the frame height recomputed, because the 16:9 height depends on
     * the new screen width.
     */
    @Override public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (channelDrawer != null && channelDrawer.isShowing()) channelDrawer.resize();
        updateLayout();
    }

    /**
     * The order matters. Presence is cleared, and leaving blocks showControls, loadProfile and
     * start. Clearing foreground and refreshingSource and bumping the generation makes in-flight
     * profile results return early. All timers are removed, and playback pauses before finish.
     */
    void leavePlayer() {
        presence.playing(channelId, false);
        leaving = true;
        foreground = false;
        refreshingSource = false;
        refreshGeneration++;
        ui.removeCallbacksAndMessages(null);
        if (player != null) player.pause();
        finish();
    }

    /**
     * Back first closes an open drawer. After an error or during a source refresh it leaves
     * directly, and in fullscreen it only exits fullscreen.
     */
    @Override public void onBackPressed() {
        if (channelDrawer != null && channelDrawer.isShowing()) channelDrawer.dismiss();
        else if (hadPlaybackError || refreshingSource) leavePlayer();
        else if (fullscreen) setFullscreen(false);
        else leavePlayer();
    }

    // Hex string to unpadded URL-safe Base64, as used by ClearKey JSON.
    static String base64FromHex(String hex) {
        // Two hex characters make one byte. Example: "0aff" gives 0x0A, 0xFF, which encodes as
        // "Cv8". A 32-character key gives 16 bytes and 22 characters without padding.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Switches to the next fallback source only when the activity is in the foreground, not
     * leaving, not already refreshing, and auto-switch is enabled. It returns false when
     * SourceFallback has nothing left, so the caller can show the final error.
     */
    boolean tryAlternate() {
        if (leaving || !foreground || isDestroyed() || refreshingSource || !new ViewingState(this).autoSwitch()) return false;
        Channel next = fallback.next(channelId);
        if (next == null) return false;
        // Setting the error flag before the quiet reload keeps player state changes from
        // overwriting the "Trying source" status.
        hadPlaybackError = true;
        loadProfile(next.id, false, true);
        return true;
    }

    /**
     * A player or setup error cancels the stall timer, then tries an alternate source. The error
     * text appears only if no alternate is taken.
     */
    void showFailure(Throwable error) {
        if (leaving || isFinishing()) return;
        ui.removeCallbacks(stalled);
        if (tryAlternate()) return;
        showFinalFailure(PlaybackProblem.describe(error));
    }

    /**
     * The same message goes to the status line and the overlay, and Retry and Back stay available
     * on the overlay.
     */
    void showFinalFailure(String message) {
        hadPlaybackError = true;
        status.setText(message);
        errorMessage.setText(message);
        errorOverlay.setVisibility(View.VISIBLE);
    }

    /**
     * Retry starts the fallback sequence over. With a channel id, it asks for a fresh profile;
     * without one, it restarts the player from the profile it already holds.
     */
    void refreshSource() {
        fallback.reset(channelId);
        if (channelId != null && !channelId.isEmpty()) loadProfile(channelId, true, false);
        else start();
    }

    /**
     * fresh and quiet only choose the status text. The request runs on io, and the result is
     * applied on the UI thread only if nothing newer has started since.
     */
    void loadProfile(String wanted, boolean fresh, boolean quiet) {
        if (leaving || isDestroyed()) return;
        refreshingSource = true;
        ui.removeCallbacks(stalled);
        // Capturing the incremented value ties this request to its reply. A later loadProfile,
        // leavePlayer or onDestroy makes the generation differ, and the reply is ignored.
        final int generation = ++refreshGeneration;
        status.setText(quiet ? "Source unavailable. Trying source " + ChannelLibrary.sourceNumber(wanted) + "…"
                : fresh ? "Refreshing this channel’s access…" : "Opening channel…");
        errorOverlay.setVisibility(View.GONE);
        // The overlay text is kept equal to the status, so it reads correctly if the overlay
        // reappears.
        errorMessage.setText(status.getText());
        io.execute(() -> {
            try {
                JSONObject resolved = api.get("/api/app/playback?id="
                        + URLEncoder.encode(wanted, "UTF-8"));
                JSONObject channel = resolved.getJSONObject("channel");
                // A reply for a different channel id is turned into an IOException. It then takes
                // the generic error path, which may try an alternate.
                if (!wanted.equals(channel.getString("id"))) throw new IOException(
                        "The selected channel did not match.");
                String content = resolved.toString();
                runOnUiThread(() -> {
                    // Stale replies return here without clearing refreshingSource; the newer
                    // request owns that flag.
                    if (leaving || isDestroyed() || generation != refreshGeneration) return;
                    refreshingSource = false;
                    // The channel id and profile are committed only now, so the old channel stays
                    // current until its replacement has loaded.
                    channelId = wanted;
                    profile = content;
                    now.setText("On air now");
                    next.setText("Programme information unavailable");
                    updateFavorite();
                    updateSourceLabel();
                    channelList.selected(channelId);
                    start();
                    loadSchedule();
                    showControls();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (leaving || isDestroyed() || generation != refreshGeneration) return;
                    refreshingSource = false;
                    String message = error instanceof AppApi.ApiError ? error.getMessage()
                            : "Could not load this channel. Check your connection and retry.";
                    // 401 and 403 replies skip source fallback and go straight to the final error.
                    // For any other error channelId becomes the failed id, so tryAlternate passes
                    // that id to fallback.next.
                    if (!(error instanceof AppApi.ApiError)
                            || (((AppApi.ApiError) error).status != 401
                            && ((AppApi.ApiError) error).status != 403)) {
                        channelId = wanted;
                        if (tryAlternate()) return;
                    }
                    updateSourceLabel();
                    showFinalFailure(message);
                });
            }
        });
    }

    /**
     * Runs on the first rendered frame. It records the channel as watched and stores it as the
     * preferred source, keyed by the library identity of the matching source entry.
     */
    void rememberWorkingSource() {
        if (channelId == null) return;
        ViewingState state = new ViewingState(this);
        state.watched(channelId);
        for (Channel source : ChannelLibrary.sources(channelId))
            if (source.id.equals(channelId)) state.preferredSource(ChannelLibrary.identity(source), channelId);
    }

    /**
     * The four values are min buffer, max buffer, buffer before playback, and buffer after a
     * rebuffer, in milliseconds. An unknown mode falls to the balanced 20s/50s/2.5s/5s set.
     */
    int[] bufferDurations() {
        String mode = new ViewingState(this).bufferMode();
        return mode.equals("Smoother playback") ? new int[]{35_000, 65_000, 3_500, 7_000}
                : mode.equals("Quick start") ? new int[]{10_000, 30_000, 1_000, 3_000}
                : new int[]{20_000, 50_000, 2_500, 5_000};
    }

    /**
     * Builds and starts a new player from the JSON in profile. Any exception, such as a missing
     * field or invalid keys, goes to showFailure and may trigger a source switch.
     */
    void start() {
        if (leaving || isFinishing()) return;
        presence.playing(channelId, false);
        hadPlaybackError = false;
        errorOverlay.setVisibility(View.GONE);
        ui.removeCallbacks(stalled);
        // player is cleared before the old instance is released. Late events from the old player
        // then fail the player == active checks in its listeners.
        if (player != null) { ExoPlayer old = player; player = null; view.setPlayer(null); old.release(); }
        try {
            JSONObject resolved = new JSONObject(profile);
            JSONObject playback = resolved.getJSONObject("playback");
            JSONObject drm = playback.getJSONObject("drm");
            title.setText(resolved.getJSONObject("channel").getString("name"));
            category.setText(resolved.getJSONObject("channel").optString("group"));
            overlayTitle.setText(title.getText());
            status.setText("Connecting…");
            NativeSource.Factory source = new NativeSource.Factory(playback);
            DefaultMediaSourceFactory sourceFactory = new DefaultMediaSourceFactory(source);
            NativeSource.Factory mediaPlaylistSource = new NativeSource.Factory(playback, true);
            MediaItem.Builder items = new MediaItem.Builder().setUri(playback.getString("sourceUrl"));
            String mime = playback.optString("mimeType", "");
            if (!mime.isEmpty()) items.setMimeType(mime);
            JSONObject clearKeys = drm.optJSONObject("clearKeys");
            JSONObject servers = drm.optJSONObject("servers");
            MediaDrmCallback drmCallback = null;
            // Inline keys map a key id to a key. Each must be exactly 32 hex characters (16
            // bytes), or the whole start fails. They become a JWK set with kty "oct" and base64url
            // kid and k, which LocalMediaDrmCallback returns as the license.
            if (clearKeys != null && clearKeys.length() > 0) {
                JSONArray keys = new JSONArray();
                Iterator<String> ids = clearKeys.keys();
                while (ids.hasNext()) {
                    String keyId = ids.next();
                    String key = clearKeys.getString(keyId);
                    if (!keyId.matches("[0-9a-fA-F]{32}") || !key.matches("[0-9a-fA-F]{32}"))
                        throw new Exception();
                    keys.put(new JSONObject().put("kty", "oct")
                            .put("kid", base64FromHex(keyId)).put("k", base64FromHex(key)));
                }
                byte[] response = new JSONObject().put("keys", keys).put("type", "temporary")
                        .toString().getBytes(StandardCharsets.UTF_8);
                drmCallback = new LocalMediaDrmCallback(response);
            } else if (servers != null && servers.length() > 0) {
                // A license-server map is accepted only if it has exactly one entry, under
                // "org.w3.clearkey". Anything else fails the start.
                if (servers.length() != 1 || !servers.has("org.w3.clearkey"))
                    throw new Exception();
                String licenseUrl = servers.getString("org.w3.clearkey");
                drmCallback = new SavedLicense(licenseUrl,
                        NativeSource.headers(playback.optJSONObject("licenseHeaders")));
            }
            MediaDrmCallback license = drmCallback;
            // Without a license callback the provider reports DRM as unsupported. With one, it
            // builds a single-session ClearKey manager on the framework MediaDrm for each item.
            DrmSessionManagerProvider drmSessions = item -> license == null ? DrmSessionManager.DRM_UNSUPPORTED : new DefaultDrmSessionManager.Builder()
                    .setUuidAndExoMediaDrmProvider(C.CLEARKEY_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                    .setMultiSession(false).build(license);
            // The DRM configuration is attached only when a license exists, so clear streams carry
            // no ClearKey scheme.
            if (license != null) {
                sourceFactory.setDrmSessionManagerProvider(drmSessions);
                items.setDrmConfiguration(new MediaItem.DrmConfiguration.Builder(C.CLEARKEY_UUID).build());
            }
            // Decoder fallback lets playback try another decoder if the first fails. Prioritising
            // time over size means buffering is governed by the durations even past the default
            // byte target.
            player = new ExoPlayer.Builder(this)
                    .setMediaSourceFactory(sourceFactory)
                    .setRenderersFactory(new DefaultRenderersFactory(this)
                            .setEnableDecoderFallback(true))
                    .setLoadControl(new DefaultLoadControl.Builder()
                            .setBufferDurationsMs(bufferDurations()[0], bufferDurations()[1],
                                    bufferDurations()[2], bufferDurations()[3])
                            .setPrioritizeTimeOverSizeThresholds(true).build())
                    .build();
            ViewingState preferences = new ViewingState(this);
            // The starting track choices come from saved preferences: no viewport limit, subtitles
            // off unless enabled, a preferred audio language if set, and a height cap. For
            // example, maxHeight 720 allows any width up to 720 lines.
            TrackSelectionParameters.Builder tracks = player.getTrackSelectionParameters().buildUpon()
                    .clearViewportSizeConstraints()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !preferences.subtitles());
            if (!preferences.audioLanguage().isEmpty())
                tracks.setPreferredAudioLanguage(preferences.audioLanguage());
            if (preferences.maxHeight() > 0) tracks.setMaxVideoSize(Integer.MAX_VALUE, preferences.maxHeight());
            player.setTrackSelectionParameters(tracks.build());
            view.setPlayer(player);
            // Each listener compares the live field with this captured instance, so callbacks from
            // a replaced player are ignored.
            ExoPlayer active = player;
            active.addListener(new Player.Listener() {
                @Override public void onIsPlayingChanged(boolean playing) {
                    if (player != active) return; presence.playing(channelId, playing); updatePlaybackControls(); }
                @Override public void onPlayWhenReadyChanged(boolean whenReady, int reason) {
                    if (player != active) return; watchBuffer(); }
                @Override public void onTrackSelectionParametersChanged(TrackSelectionParameters value) {
                    if (player != active) return; updatePlaybackControls(); }
                @Override public void onVideoSizeChanged(VideoSize size) {
                    if (player == active) updatePlaybackControls(); }
                @Override public void onTracksChanged(Tracks tracks) {
                    if (player == active) updatePlaybackControls(); }
                @Override public void onPlaybackStateChanged(int state) {
                    if (player != active) return;
                    watchBuffer();
                    // After an error the failure or "Trying source" text stays and isn't replaced
                    // by buffering states.
                    if (hadPlaybackError) return;
                    status.setText(state == Player.STATE_BUFFERING ? "Buffering…"
                            : state == Player.STATE_READY ? "Live playback"
                            : state == Player.STATE_ENDED ? "Programme ended" : "Connecting…");
                }
                // The first frame is what marks a source as working.
                @Override public void onRenderedFirstFrame() { if (player == active) rememberWorkingSource(); }
                @Override public void onPlayerError(PlaybackException error) {
                    if (player == active) showFailure(error); }
            });
            active.addAnalyticsListener(new AnalyticsListener() {
                @Override public void onVideoInputFormatChanged(EventTime time, Format format,
                        DecoderReuseEvaluation evaluation) {
                    if (player == active) updatePlaybackControls();
                }
            });
            // HLS reads manifests through mediaPlaylistSource and segments through source, using
            // the CompatibleHls parser. DASH does the same split, with ClearKeyManifest as parser
            // when a license exists. Any other type goes through the default factory, which has
            // the DRM provider when a license is set.
            MediaSource selectedSource = mime.equals("application/x-mpegurl")
                    ? new HlsMediaSource.Factory(dataType -> dataType == C.DATA_TYPE_MANIFEST
                            ? mediaPlaylistSource.createDataSource() : source.createDataSource())
                            .setPlaylistParserFactory(new CompatibleHls())
                            .setDrmSessionManagerProvider(drmSessions)
                            .createMediaSource(items.build())
                    : mime.equals("application/dash+xml")
                    ? new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(source), mediaPlaylistSource)
                            .setManifestParser(license == null ? new DashManifestParser()
                                    : new ClearKeyManifest(clearKeys))
                            .setDrmSessionManagerProvider(drmSessions)
                            .createMediaSource(items.build())
                    : sourceFactory.createMediaSource(items.build());
            // The media source must be set before prepare(); play() then sets playWhenReady, which
            // the listener turns into a stall watch.
            player.setMediaSource(selectedSource);
            player.prepare();
            player.play();
            showControls();
            playButton.requestFocus();
        } catch (Exception error) { showFailure(error); }
    }

    /**
     * Leaving the foreground stops stall checks. Playback pauses unless the activity is in
     * picture-in-picture, and the earlier playWhenReady is saved for onStart.
     */
    @Override protected void onStop() {
        foreground = false;
        ui.removeCallbacks(stalled);
        super.onStop();
        if (player != null && !isInPictureInPictureMode()) { resumeAfterStop = player.getPlayWhenReady(); player.pause(); }
    }

    /**
     * Resumes only if onStop paused an active stream, then rearms the stall watch for the current
     * state.
     */
    @Override protected void onStart() {
        foreground = true;
        super.onStart();
        if (player != null && resumeAfterStop) { resumeAfterStop = false; player.play(); }
        watchBuffer();
    }

    /**
     * Presence is closed and the generation bumped first, so replies still running on io ignore
     * themselves. Then timers are removed, io is interrupted, and the player is released.
     */
    @Override protected void onDestroy() {
        if (presence != null) presence.close();
        refreshGeneration++;
        if (channelDrawer != null && channelDrawer.isShowing()) channelDrawer.dismiss();
        ui.removeCallbacksAndMessages(null);
        io.shutdownNow();
        if (player != null) player.release();
        super.onDestroy();
    }

    /**
     * Returns true, so onCreate always starts playback here; a subclass can override it to skip
     * that.
     */
    boolean startMedia() { return true; }

    /**
     * Fetches ClearKey licenses from a remote server with the request headers given in the
     * playback profile.
     */
    static final class SavedLicense implements MediaDrmCallback {
        final String url;
        final Map<String, String> headers;
        SavedLicense(String endpoint, Map<String, String> headers) throws Exception {
            // Only https endpoints are accepted. new URL rejects malformed ones, and
            // NativeSource.origin is applied to the endpoint before it is stored, so any exception
            // from either aborts construction.
            if (!endpoint.startsWith("https://")) throw new Exception();
            NativeSource.origin(new URL(endpoint));
            this.url = endpoint;
            this.headers = headers;
        }

        /**
         * ClearKey needs no device provisioning, so a provisioning request always ends in an
         * IllegalStateException.
         */
        @Override public Response executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) {
            throw new IllegalStateException("ClearKey provisioning is unavailable.");
        }

        /**
         * Posts the DRM key request body as JSON with the profile headers, on the shared client. A
         * foreign scheme UUID, a non-2xx reply, a missing body, or a body over 4,194,304 bytes (4
         * MiB) fails the request. Each failure is wrapped in MediaDrmCallbackException with zero
         * bytes loaded.
         */
        @Override public Response executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws MediaDrmCallbackException {
            DataSpec spec = new DataSpec(Uri.parse(url));
            try {
                if (!C.CLEARKEY_UUID.equals(uuid)) throw new IOException();
                Request.Builder http = new Request.Builder().url(url)
                        .post(RequestBody.create(request.getData(), MediaType.get("application/json")));
                for (Map.Entry<String, String> header : headers.entrySet())
                    http.header(header.getKey(), header.getValue());
                // try-with-resources closes the HTTP response on every path, including the
                // size-limit throw.
                try (okhttp3.Response reply = NativeSource.CLIENT.newCall(http.build()).execute()) {
                    if (!reply.isSuccessful() || reply.body() == null) throw new IOException();
                    byte[] value = reply.body().bytes();
                    if (value.length > 4_194_304) throw new IOException();
                    return new Response(value);
                }
            } catch (Exception error) {
                throw new MediaDrmCallbackException(spec, Uri.parse(url), Collections.emptyMap(), 0, error);
            }
        }
    }
}
