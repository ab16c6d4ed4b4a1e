/*
 * Checks the app's plain rules by calling its static helpers and small classes with hand-built
 * inputs, without driving screens. It covers catalogue sources and fallback, viewing history and
 * favourites, home group ranking, playback error messages, video quality choices and track labels,
 * ClearKey settings and update offers. The ClearKey test is the exception: through failureOf it
 * launches PlayerActivity under Robolectric and reads its error overlay. The fallback test calls
 * catalogue() first to set the channels that SourceFallback resolves ids against.
 */
package com.zalvanex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the jobs: the catalogue's sources, fallback, viewing state, home's ranking, playback messages, tracks, ClearKey and releases. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Builds a catalogue entry from a JSON object holding only id, name and group, so tests need
     * no server data.
     */
    static Channel channel(String id, String name, String group) throws Exception {
        return new Channel(new JSONObject().put("id", id).put("name", name).put("group", group));
    }

    static void catalogue() throws Exception {
        // The names of n1, n2 and n3 differ only in case and a trailing space, and the fallback
        // test expects them to count as one channel's sources, while s1 and k1 stand alone. The
        // catalogue order n1, s1, n2, k1, n3 decides the order in which they are tried.
        ChannelLibrary.update(Arrays.asList(channel("n1", "News One", "News"), channel("s1", "Sport", "Sports"), channel("n2", "news one ", "News"),
                channel("k1", "Kids", "Kids"), channel("n3", "NEWS ONE", "News")));
    }

    @Test public void fallbackTriesEachOtherSourceOnceFromTheFailedOne() throws Exception {
        catalogue();
        SourceFallback fallback = new SourceFallback();
        // From n2 the next source is the first match after it in catalogue order, which is n3. It
        // then wraps round to n1, and once all three have been tried, next gives null rather than
        // cycling.
        fallback.reset("n2");
        assertEquals("n3", fallback.next("n2").id);
        assertEquals("n1", fallback.next("n3").id);
        assertNull(fallback.next("n1"));
        // s1 has no other source, so the first next after the reset already gives null.
        fallback.reset("s1");
        assertNull(fallback.next("s1"));
    }

    @Test public void viewingStateKeepsRecentsFavouritesAndAKnownStartSection() {
        ViewingState state = new ViewingState(RuntimeEnvironment.getApplication());
        // Forty-five ids, c0 to c44, overflow the list, so recent() keeps 40 and c0 to c4 drop
        // out. Watching c44 and then c10 again moves each to the front instead of adding a copy,
        // giving c10, c44, c43 and still 40 entries.
        for (int i = 0; i < 45; i++) state.watched("c" + i);
        state.watched("c44");
        state.watched("c10");
        assertEquals(40, state.recent().size());
        assertEquals("[c10, c44, c43]", state.recent().subList(0, 3).toString());
        // toggle reports the new favourite state: true when the first call adds c1, false when the
        // second call removes it.
        assertTrue(state.toggle("c1"));
        assertFalse(state.toggle("c1"));
        // With nothing stored, the start section depends on the flag: Guide for true, Home for
        // false. Storing Settings does not make it the start section, and the read with true then
        // gives Live.
        assertEquals("Guide", state.startSection(true));
        assertEquals("Home", state.startSection(false));
        state.startSection("Settings");
        assertEquals("Live", state.startSection(true));
        // An unterminated JSON array under "recent" must read as an empty history, not throw.
        state.preferences.edit().putString("recent", "[1, \"a\"").apply();
        assertTrue(state.recent().isEmpty());
    }

    @Test public void groupsRankByTheirFirstKeyword() {
        // Upper-case "NEWS" still gets its own rank of 3, and shortName keeps only the first word,
        // Cricket.
        assertEquals(0, HomeScreen.priority("Cricket Live"));
        assertEquals(2, HomeScreen.priority("Kids Movies"));
        assertEquals(3, HomeScreen.priority("NEWS"));
        assertEquals(5, HomeScreen.priority("Music"));
        assertEquals("Cricket", HomeScreen.shortName("Cricket Live"));
    }

    @Test public void playbackProblemsNameTheirCause() {
        // describe looks past the RuntimeException to the wrapped SourceHttpException and puts
        // both its status, 403, and what was refused, the manifest, into the message.
        assertEquals("The CDN refused the channel manifest (HTTP 403). Retry reloads this channel’s current saved access.",
                PlaybackProblem.describe(new RuntimeException(new NativeSource.SourceHttpException(403, "manifest"))));
        assertEquals("The source took too long to respond. Retry this channel.", PlaybackProblem.describe(new SocketTimeoutException()));
        assertEquals("The source could not be reached. Check your connection and retry.", PlaybackProblem.describe(new UnknownHostException()));
        assertEquals("The source's secure connection could not be verified.", PlaybackProblem.describe(new SSLException("x")));
        // The ClearKey and decoder messages are checked only by their opening words, so the rest
        // of each can change without breaking this test.
        assertTrue(PlaybackProblem.describe(new PlaybackException("x", null, PlaybackException.ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED)).startsWith("ClearKey playback"));
        assertTrue(PlaybackProblem.describe(new PlaybackException("x", null, PlaybackException.ERROR_CODE_DECODER_INIT_FAILED)).startsWith("This device could not decode"));
        assertEquals("The source did not return a readable HLS or DASH stream.", PlaybackProblem.describe(new PlaybackException("x", null, PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED)));
        // An exception with no recognised cause gets the general start message, which is the same
        // text the ClearKey test below expects for refused DRM settings.
        assertEquals("This channel could not start. Retry keeps the same source and its saved headers.", PlaybackProblem.describe(new IllegalStateException()));
    }

    /**
     * The width follows 16:9 from the height with integer division, so 360 gives 640 and 1080
     * gives 1920. The bitrate is in bits per second.
     */
    static Format video(int height, int bitrate) {
        return new Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264).setHeight(height).setWidth(height * 16 / 9).setFrameRate(25).setAverageBitrate(bitrate).build();
    }

    @Test public void qualityChoicesComeBestFirstUnderTheCapWithTheirBadge() {
        // The tracks are out of order (360, 1080, 720), and the 720p track is marked as beyond the
        // device's capabilities.
        TrackGroup group = new TrackGroup(video(360, 700_000), video(1080, 4_500_000), video(720, 2_000_000));
        Tracks tracks = new Tracks(Arrays.asList(new Tracks.Group(group, true, new int[]{C.FORMAT_HANDLED, C.FORMAT_HANDLED, C.FORMAT_EXCEEDS_CAPABILITIES}, new boolean[3])));
        List<VideoQuality.Choice> choices = VideoQuality.choices(tracks, 720);
        assertEquals("Auto · up to 720p", choices.get(0).label);
        // The label shows 4,500,000 bits per second as 4.5 Mbps.
        assertEquals("1080p · 25 fps · H.264 · 4.5 Mbps", choices.get(1).label);
        // Auto plus three tracks would make four choices, so one track is dropped. The 720p track
        // is the only one not marked handled. 1080p, although above the 720 cap, is still offered
        // as a fixed choice, so the cap limits only Auto.
        assertEquals(3, choices.size());
        // The Auto choice turns the cap into a maxVideoHeight of 720.
        TrackSelectionParameters auto = VideoQuality.parameters(TrackSelectionParameters.DEFAULT_WITHOUT_CONTEXT, choices.get(0), 720);
        assertEquals(720, auto.maxVideoHeight);
        assertEquals("Auto · 360p", VideoQuality.badge(auto, video(360, 0)));
        // A fixed choice lifts the height limit to Integer.MAX_VALUE so the cap cannot block it,
        // and selected finds it again at index 1 from the parameters alone.
        TrackSelectionParameters forced = VideoQuality.parameters(auto, choices.get(1), 720);
        assertEquals(Integer.MAX_VALUE, forced.maxVideoHeight);
        assertEquals(1, VideoQuality.selected(choices, forced));
        // The badge names the chosen height and, when the playing format differs, what is actually
        // playing. A null format, before any video arrives, reads Connecting.
        assertEquals("1080p · playing 360p", VideoQuality.badge(forced, video(360, 0)));
        assertEquals("1080p", VideoQuality.badge(forced, video(1080, 0)));
        assertEquals("Auto · Connecting", VideoQuality.badge(auto, null));
    }

    @Test public void trackLabelsPreferTheStreamsNameThenTheLanguage() {
        // A stream's own label wins over its language. Without a label, the language code hi
        // becomes Hindi followed by the channel count, and und on a text track gives Default.
        assertEquals("Director's cut", TrackControls.label(new Format.Builder().setLabel("Director's cut").setLanguage("hi").build(), C.TRACK_TYPE_AUDIO));
        assertEquals("Hindi · 2 channels", TrackControls.label(new Format.Builder().setLanguage("hi").setChannelCount(2).build(), C.TRACK_TYPE_AUDIO));
        assertEquals("Default", TrackControls.label(new Format.Builder().setLanguage("und").build(), C.TRACK_TYPE_TEXT));
        assertEquals("720p · 2.0 Mbps", TrackControls.label(video(720, 2_000_000), C.TRACK_TYPE_VIDEO));
    }

    /**
     * Launches PlayerActivity with a one-channel DASH profile whose drm object is the argument. It
     * returns the error overlay's text, or an empty string when no error shows after setup.
     */
    static String failureOf(JSONObject drm) throws Exception {
        JSONObject profile = new JSONObject().put("channel", new JSONObject().put("id", "x").put("name", "X"))
                .put("playback", new JSONObject().put("sourceUrl", "https://media.example.com/a.mpd").put("mimeType", "application/dash+xml").put("drm", drm));
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, new Intent().putExtra("profile", profile.toString()).putExtra("channelId", "x")).setup().get();
        String shown = player.errorOverlay.isShown() ? player.errorMessage.getText().toString() : "";
        // Releases the player the launch created, when there is one, so it does not keep playing
        // into the next launch.
        if (player.player != null) player.player.release();
        return shown;
    }

    @Test public void clearKeyNeedsHexKeysOrOneHttpsClearKeyServer() throws Exception {
        // base64FromHex gives URL-safe Base64 without padding. The bytes 0a ff are 00001010
        // 11111111, read in sixes as 000010 101111 111100, which is C, v, 8, with no trailing =.
        // Sixteen bytes give 22 characters, ending in _w where standard Base64 would have /w.
        assertEquals("Cv8", PlayerActivity.base64FromHex("0aff"));
        assertEquals("ABEiM0RVZneImaq7zN3u_w", PlayerActivity.base64FromHex("00112233445566778899aabbccddeeff"));
        String refused = "This channel could not start. Retry keeps the same source and its saved headers.";
        // Three settings are refused, each ending in the general start message: a key id that is
        // not 32 hex digits, a Widevine license server, and a ClearKey server over plain http. The
        // accepted case is a 32-digit key id with its key in upper-case hex, which shows no error.
        assertEquals(refused, failureOf(new JSONObject().put("clearKeys", new JSONObject().put("abc", "00112233445566778899aabbccddeeff"))));
        assertEquals(refused, failureOf(new JSONObject().put("servers", new JSONObject().put("com.widevine.alpha", "https://media.example.com/l"))));
        assertEquals(refused, failureOf(new JSONObject().put("servers", new JSONObject().put("org.w3.clearkey", "http://media.example.com/l"))));
        assertEquals("", failureOf(new JSONObject().put("clearKeys", new JSONObject().put("00112233445566778899aabbccddeeff", "00112233445566778899AABBCCDDEEFF"))));
    }

    @Test public void onlyAValidNewerReleaseIsOffered() throws Exception {
        // newer compares versionCode with the installed code: 131 over 130 is offered, while an
        // equal code is not. valid rejects a download URL other than DOWNLOAD, a version string
        // such as v1.3, and a versionCode of 0.
        JSONObject release = new JSONObject().put("versionCode", 131).put("version", "1.3.1").put("downloadUrl", UpdateNotice.DOWNLOAD);
        assertTrue(UpdateNotice.newer(release, 130));
        assertFalse(UpdateNotice.newer(release, 131));
        assertFalse(UpdateNotice.valid(new JSONObject(release.toString()).put("downloadUrl", "https://elsewhere.example/app.apk")));
        assertFalse(UpdateNotice.valid(new JSONObject(release.toString()).put("version", "v1.3")));
        assertFalse(UpdateNotice.valid(new JSONObject(release.toString()).put("versionCode", 0)));
    }
}
