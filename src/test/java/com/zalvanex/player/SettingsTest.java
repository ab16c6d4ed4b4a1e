/*
 * Drives the settings screen as a user would and checks that each choice reaches what reads it. On
 * home that means the start section, layout and sort; in the player, the audio language, height
 * cap, subtitles, buffer, screen flag and source label. It also covers the update offer with its
 * one-day snooze and manual check, and clearing recently watched. It runs through AppTest's
 * sign-in, launch, click and wait helpers, and reads dialogs through Robolectric's
 * ShadowAlertDialog.
 */
package com.zalvanex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.WindowManager;

import androidx.media3.common.C;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** J19 settings, J20 updates, J21 clearing recently watched. */
public class SettingsTest extends AppTest {
    /**
     * Opens a setting by clicking its row text, then clicks each item of the newest dialog's list
     * whose text equals option. An option missing from the list clicks nothing, so a wrong name
     * only shows up in later assertions. idle then runs what the click posted.
     */
    static void choose(SettingsActivity settings, String row, String option) {
        click(text(screen(settings), row));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < dialog.getListView().getCount(); i++)
            if (option.equals(dialog.getListView().getItemAtPosition(i))) dialog.getListView().performItemClick(null, i, i);
        idle();
    }

    @Test public void eachSettingIsStoredAndUsedByWhatReadsIt() throws Exception {
        signIn();
        SettingsActivity settings = launch(SettingsActivity.class);
        choose(settings, "Startup screen", "Live");
        choose(settings, "Channel layout", "List");
        choose(settings, "Sort channels", "Z–A");
        choose(settings, "Preferred audio", "Hindi");
        choose(settings, "Maximum quality", "720p");
        choose(settings, "Buffering", "Quick start");
        click(text(screen(settings), "Enable available subtitles"));
        click(text(screen(settings), "Keep screen awake while watching"));
        click(text(screen(settings), "Auto-switch source"));
        text(screen(settings), "Quick start");

        MainActivity main = home();
        assertEquals("Live", main.section);
        // The List layout gives a single column, and the Z–A sort puts Sprout Kids first.
        assertEquals(1, main.grid.getSpanCount());
        assertEquals("Sprout Kids", main.adapter.channels.get(0).name);

        PlayerActivity player = PlayerTest.open("arena-2");
        PlayerTest.awaitPlaying(player, "arena-2");
        assertEquals("hi", player.player.getTrackSelectionParameters().preferredAudioLanguages.get(0));
        await("Hindi", () -> "hi".equals(player.player.getAudioFormat().language));
        assertEquals(720, player.player.getTrackSelectionParameters().maxVideoHeight);
        assertTrue(player.player.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_TEXT));
        // Quick start is expected to set the first buffer duration to 10,000 ms.
        assertEquals(10_000, player.bufferDurations()[0]);
        // The click on the keep-awake row is expected to leave FLAG_KEEP_SCREEN_ON unset, and the
        // click on Auto-switch source to show Auto off.
        assertEquals(0, player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals("Source 2 of 3 · Auto off", player.sourceLabel.getText().toString());
    }

    @Test public void theUpdateCheckOffersTheNewReleaseAndLaterSnoozesItForADay() throws Exception {
        signIn();
        SettingsActivity settings = launch(SettingsActivity.class);
        // The offer appears with no click, from the check the screen runs on its own.
        await("the automatic check", () -> dialogShows("1.3.1 is available."));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(offer).getMessage().toString();
        assertTrue(message, message.endsWith("1.3.1 is available.\n\n• Channels switch faster.\n\n• The guide remembers where you were."));
        click(offer.getButton(AlertDialog.BUTTON_NEGATIVE));
        SharedPreferences updates = settings.getSharedPreferences("updates", 0);
        // Later stores, under later:131, the time until which release 131 stays quiet. The
        // remaining time must be over 23 hours and at most 24, which allows for the time the test
        // has already run.
        long snooze = updates.getLong("later:131", 0) - System.currentTimeMillis();
        assertTrue(snooze > 23 * 3_600_000L && snooze <= 24 * 3_600_000L);

        // idleFor moves only Robolectric's clock five minutes ahead, and the real sleep gives any
        // work on another thread time to post before idle() runs it. No new offer may appear while
        // the snooze holds.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        Thread.sleep(500);
        idle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog() != offer && dialogShows("is available"));
        // A manual check is expected to offer the release despite the snooze, and accepting the
        // offer starts an intent for DOWNLOAD.
        click(text(screen(settings), "Check for updates"));
        await("the offer", () -> ShadowAlertDialog.getLatestAlertDialog() != offer && dialogShows("1.3.1 is available."));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(UpdateNotice.DOWNLOAD, started().getDataString());

        // With the snooze key removed, an automatic check within the next five minutes must offer
        // the release again. answered keeps the old dialog so that a new one can be told apart
        // from it.
        updates.edit().remove("later:131").apply();
        AlertDialog answered = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        await("the next automatic check", () -> ShadowAlertDialog.getLatestAlertDialog() != answered && dialogShows("1.3.1 is available."));
    }

    @Test public void clearingRecentlyWatchedKeepsFavourites() throws Exception {
        signIn();
        SettingsActivity settings = launch(SettingsActivity.class);
        // One recent entry and one favourite are set before the clear; afterwards only the history
        // must be empty.
        ViewingState state = new ViewingState(settings);
        state.watched("daily-1");
        state.toggle("reel-1");
        click(text(screen(settings), "Clear recently watched"));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(state.recent().isEmpty());
        assertTrue(state.favorite("reel-1"));
    }
}
