package com.zalvanex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** J10 play, J11 controls, J12 tracks, J13 sources, J14 zap, J15 channels while watching, J16 now and next, J17 favourite, J18 presence. */
public class PlayerTest extends AppTest {
    /** Opens the channel from the catalogue as MainActivity does, and starts the player it asks for. */
    static PlayerActivity open(String id) throws Exception {
        MainActivity main = home();
        for (Channel channel : main.channels) if (channel.id.equals(id)) main.openSelectedChannel(channel);
        await("the profile", () -> !main.opening);
        // As on a device, the catalogue goes to the background when the player comes to the front.
        launched.get(launched.size() - 1).pause().stop();
        Intent intent = started();
        return launch(PlayerActivity.class, intent);
    }

    /** Waits until the channel plays, giving each new player the surface the device would. */
    static void awaitPlaying(PlayerActivity activity, String channelId) throws Exception {
        ExoPlayer[] seen = {null};
        await(channelId + " playing", () -> {
            if (activity.player != null && activity.player != seen[0]) { seen[0] = activity.player; Device.showSurfaces(screen(activity)); }
            return channelId.equals(activity.channelId) && activity.player != null && activity.player.getPlaybackState() == Player.STATE_READY
                    && activity.status.getText().toString().equals("Live playback");
        });
    }

    static String[] choices() {
        android.widget.ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        String[] labels = new String[list.getCount()];
        for (int i = 0; i < labels.length; i++) labels[i] = String.valueOf(list.getItemAtPosition(i));
        return labels;
    }

    static void choose(int index) {
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, index, index);
        idle();
    }

    @Test public void playsWithTheSavedHeadersAndRemembersTheChannelOnTheFirstFrame() throws Exception {
        PlayerActivity player = open("arena-2");
        awaitPlaying(player, "arena-2");
        assertEquals("Arena Sports", player.title.getText().toString());
        await("the first frame", () -> new ViewingState(player).recent().contains("arena-2"));
        assertEquals("arena-2", new ViewingState(player).preferredSource("arena sports"));
    }

    @Test public void playsTokenAndClearKeyProtectedSources() throws Exception {
        PlayerActivity player = open("pitch-1");
        awaitPlaying(player, "pitch-1");
        for (String id : new String[]{"reel-1", "reel-2"}) {
            for (Channel channel : ChannelLibrary.all()) if (channel.id.equals(id)) player.openChannel(channel);
            awaitPlaying(player, id);
            assertEquals(1, ClearKeyDevice.SESSIONS.size());
            assertEquals(1, ClearKeyDevice.SESSIONS.values().iterator().next().size());
        }
    }

    @Test public void theControlsPauseHideFullscreenAndAnswerTheRemote() throws Exception {
        PlayerActivity player = open("arena-3");
        awaitPlaying(player, "arena-3");
        click(player.playButton);
        assertFalse(player.player.getPlayWhenReady());
        assertEquals("Play", player.playButton.getContentDescription());
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertTrue(player.player.getPlayWhenReady());
        await("the controls to hide", () -> player.overlay.getVisibility() == View.GONE);
        click(player.view);
        assertTrue(player.overlay.isShown());
        click(described(screen(player), "Toggle fullscreen"));
        assertTrue(player.fullscreen);
        assertEquals(View.GONE, player.header.getVisibility());
        player.onBackPressed();
        assertFalse(player.fullscreen);
        click(text(screen(player), "•••"));
        click(text(latestDialog(), "Picture size   ›"));
        choose(1);
        assertEquals(androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM, player.view.getResizeMode());
        shadowOf(player.getPackageManager()).setSystemFeature("android.software.picture_in_picture", true);
        click(text(screen(player), "•••"));
        click(text(latestDialog(), "Mini player   ›"));
        assertTrue(player.isInPictureInPictureMode());
    }

    @Test public void audioSubtitlesAndQualityAreChosenFromTheStreamsTracks() throws Exception {
        PlayerActivity player = open("bright-1");
        awaitPlaying(player, "bright-1");
        assertFalse(player.player.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_TEXT));
        click(described(screen(player), "Audio"));
        assertEquals("[Auto, English, Hindi]", java.util.Arrays.toString(choices()));
        choose(2);
        await("Hindi", () -> player.player.getAudioFormat() != null && "hi".equals(player.player.getAudioFormat().language));
        click(described(screen(player), "Quality"));
        String[] qualities = choices();
        assertEquals("Auto · adapt to connection", qualities[0]);
        assertTrue(qualities[1], qualities[1].startsWith("360p"));
        assertTrue(qualities[2], qualities[2].startsWith("180p"));
        choose(2);
        await("180p", () -> player.player.getVideoFormat() != null && player.player.getVideoFormat().height == 180);
        assertEquals("180p", player.qualityLabel.getText().toString());
        click(text(screen(player), "•••"));
        click(text(latestDialog(), "Subtitles   ›"));
        assertEquals("[Off, English]", java.util.Arrays.toString(choices()));
        choose(1);
        assertFalse(player.player.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
    }

    @Test public void aBrokenSourceFallsBackAndWithAutoSwitchOffTheErrorShows() throws Exception {
        PlayerActivity player = open("arena-1");
        awaitPlaying(player, "arena-2");
        assertEquals("Source 2 of 3 · Auto on", player.sourceLabel.getText().toString());
        click(described(screen(player), "Sources"));
        assertEquals("[Source 1, Source 2, Source 3]", java.util.Arrays.toString(choices()));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_NEUTRAL));
        assertFalse(new ViewingState(player).autoSwitch());
        assertEquals("Source 2 of 3 · Auto off", player.sourceLabel.getText().toString());
        click(described(screen(player), "Sources"));
        choose(0);
        await("the error", () -> player.errorOverlay.isShown());
        assertEquals("The CDN refused the channel manifest (HTTP 404). Retry reloads this channel’s current saved access.", player.errorMessage.getText().toString());
        text(screen(player), "Retry");
        click(text(screen(player), "Back to channels"));
        assertTrue(player.isFinishing());
    }

    @Test public void aSourceStalledFor30SecondsGivesWayToTheNext() throws Exception {
        PlayerActivity player = open("sprout-1");
        await("buffering", () -> player.player != null && player.player.getPlaybackState() == Player.STATE_BUFFERING);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals("sprout-1", player.channelId);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        awaitPlaying(player, "sprout-2");
    }

    @Test public void zapMovesToTheNextAndPreviousChannelRoundTheCatalogue() throws Exception {
        PlayerActivity player = open("arena-3");
        awaitPlaying(player, "arena-3");
        click(described(screen(player), "Next channel"));
        awaitPlaying(player, "pitch-1");
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN));
        awaitPlaying(player, "arena-2");
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN));
        awaitPlaying(player, "raga-1");
    }

    @Test public void theChannelListSearchesFiltersFavouritesAndOpensAChannel() throws Exception {
        PlayerActivity player = open("arena-3");
        PlayerChannelList list = player.channelList;
        list.search.setText("news");
        assertEquals("1 channel", list.count.getText().toString());
        click(list.favourites);
        assertEquals("No channels found", list.count.getText().toString());
        // A favourite saved on another source lists the channel, and its star takes the favourite off.
        new ViewingState(player).toggle("reel-2");
        list.search.setText("reel");
        idle();
        click(described(list, "Add Reel Movies to favourites"));
        assertEquals("No channels found", list.count.getText().toString());
        list.search.setText("news");
        click(list.all);
        idle();
        click(BrowseTest.card(list, "Daily News 24"));
        awaitPlaying(player, "daily-1");
        assertEquals("Daily News 24", player.title.getText().toString());
        player.setFullscreen(true);
        click(text(screen(player), "Channels"));
        assertTrue(player.channelDrawer.isShowing());
        text(latestDialog(), "CHANNEL SURFING");
    }

    @Test public void nowAndNextComeFromTheChannelsGuide() throws Exception {
        PlayerActivity player = open("daily-1");
        GuideData.Entry entry = new GuideData(new AppApi().get("/api/app/guide?channel=daily-1")).entries.get("daily-1");
        await("the schedule", () -> player.now.getText().toString().equals(entry.now.title));
        assertEquals(GuideData.time(entry.now.start) + " – " + GuideData.time(entry.now.stop) + "\nNext · " + entry.next.title, player.next.getText().toString());
        assertEquals(2, player.next.getLineCount());
    }

    @Test public void theHeaderStarTogglesTheFavourite() throws Exception {
        PlayerActivity player = open("sprout-1");
        click(described(screen(player), "Add to favourites"));
        assertTrue(new ViewingState(player).favorite("sprout-1"));
        click(described(screen(player), "Remove from favourites"));
        assertFalse(new ViewingState(player).favorite("sprout-1"));
    }

    @Test public void presenceIsReportedWhilePlayingAndOnceMoreOnLeaving() throws Exception {
        PlayerActivity player = open("bright-2");
        awaitPlaying(player, "bright-2");
        await("a playing report", () -> last().optBoolean("playing"));
        assertEquals("bright-2", last().optString("channelId"));
        assertEquals("android-phone", last().optString("platform"));
        int reports = service.presence.size();
        run(Duration.ofSeconds(31));
        assertEquals(reports + 1, service.presence.size());
        assertEquals("bright-2", last().optString("channelId"));
        assertTrue(last().optBoolean("playing"));
        click(described(screen(player), "Back to channels"));
        await("the last report", () -> !last().optBoolean("playing", true));
    }

    static JSONObject last() { return service.presence.isEmpty() ? new JSONObject() : service.presence.get(service.presence.size() - 1); }

    @Test @Config(qualifiers = "w960dp-h540dp-television")
    public void onTvThePlayerStartsFullscreen() throws Exception {
        PlayerActivity player = open("raga-1");
        assertTrue(player.fullscreen);
        assertEquals(View.GONE, player.header.getVisibility());
    }
}
