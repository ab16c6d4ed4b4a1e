/*
 * Checks the browsing screens of a signed-in MainActivity: home and its rails, Live TV search,
 * sort, category filter and layout, the guide's time window, the library's favourites and recents,
 * the programme sheet, opening a channel, and the TV layout. Views are found by visible text or by
 * screen-reader description, while state is read straight from MainActivity's fields such as
 * adapter, subtitle and guideHeader. The service's catalogue holds 12 entries yet the screens
 * count 7 channels, since entries of one name are sources of one channel, as with arena-1 and
 * arena-3.
 */
package com.zalvanex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** J4 home, J5 Live TV, J6 the guide, J7 the library, J8 programme details, J9 opening a channel, J23 TV. */
public class BrowseTest extends AppTest {
    /** The card or row for a channel: screen readers name it "Name, Group…". */
    static View card(View root, String name) {
        // The trailing comma and space keep a name from matching a longer name that begins with
        // it; the first visible match is returned.
        for (View view : views(root)) if (String.valueOf(view.getContentDescription()).startsWith(name + ", ")) return view;
        throw new AssertionError("No card for " + name);
    }

    static ImageView logo(View card) {
        // ImageButton extends ImageView, so it is excluded to keep the card's buttons from being
        // taken for the logo.
        for (View view : views(card)) if (view instanceof ImageView && !(view instanceof ImageButton)) return (ImageView) view;
        throw new AssertionError("No logo");
    }

    static String subtitle(MainActivity main) { return main.subtitle.getText().toString(); }

    @Test public void homeShowsTheDayTheFeaturedChannelAndShortcutsThatBrowseAGroup() throws Exception {
        MainActivity main = home();
        View screen = screen(main);
        assertTrue(shows(screen, "What’s on today?"));
        text(screen, "7 CHANNELS");
        // With nothing watched yet, the featured card is the sports channel on now.
        text(screen, main.guide.entries.get("arena-1").now.title);
        for (String rail : new String[]{"On now", "Sports", "Entertainment", "Movies", "News", "Kids"}) text(screen, rail);
        // Logos come from the catalogue's address; a channel without one keeps its initials.
        await("the logos", () -> logo(card(screen, "Arena Sports")).getDrawable() != null);
        // A channel with an empty logo address never starts a fetch, and the drawable stays null.
        assertNull(logo(card(screen, "Daily News 24")).getDrawable());
        click(described(screen, "Browse Sports"));
        assertEquals("Live TV", main.title.getText().toString());
        assertEquals("2 channels · Sports", subtitle(main));
    }

    @Test public void liveTvSearchesSortsFiltersAndSwitchesLayout() throws Exception {
        MainActivity main = home();
        click(described(screen(main), "Live"));
        assertEquals("7 channels · All categories", subtitle(main));
        main.search.setText("REEL");
        // An upper-case query still matches, so the search ignores case.
        assertEquals("1 channel · All categories", subtitle(main));
        main.search.setText("nothing like this");
        assertTrue(main.empty.isShown());
        assertEquals("No channels match your search.", main.empty.getText().toString());
        main.search.setText("");
        click(main.sortButton);
        // Position 2 is the third sort choice; it is saved in ViewingState, and the list then
        // starts with the channel last in the alphabet.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        idle();
        assertEquals("Z–A", new ViewingState(main).sort());
        assertEquals("Sprout Kids", main.adapter.channels.get(0).name);
        click(text(screen(main), "Movies"));
        assertEquals("1 channel · Movies", subtitle(main));
        click(text(screen(main), "Categories  ▾"));
        View picker = latestDialog();
        ((EditText) described(picker, "Search categories")).setText("new");
        assertFalse(shows(picker, "Sports"));
        // Category rows are described as name plus count, with the word left as "channels" even
        // for one.
        click(described(picker, "News, 1 channels"));
        assertEquals("1 channel · News", subtitle(main));
        // The grid has two columns on a phone, one in list layout, and three on TV.
        assertEquals(2, main.grid.getSpanCount());
        click(described(screen(main), "Toggle list or grid"));
        assertTrue(new ViewingState(main).listLayout());
        assertEquals(1, main.grid.getSpanCount());
    }

    @Test public void theGuideShowsItsWindowAndMovesByTheHour() throws Exception {
        MainActivity main = home();
        click(described(screen(main), "Guide"));
        assertEquals("TV Guide", main.title.getText().toString());
        assertEquals("7 channels · On now and next", subtitle(main));
        long start = main.adapter.guideStart;
        // On a phone the guide window spans two hours; the TV test expects three.
        assertEquals(start + 2 * 3_600_000L, main.adapter.guideEnd);
        assertEquals(start, main.guideHeader.start);
        // The header's description and the range label both format times through GuideData.clock,
        // so they agree.
        assertEquals("Times from " + GuideData.clock(start) + " to " + GuideData.clock(start + 7_200_000L), main.guideHeader.getContentDescription());
        assertEquals(GuideData.clock(start) + " — " + GuideData.clock(start + 7_200_000L), main.timeRange.getText().toString());
        click(described(screen(main), "Earlier programmes"));
        click(described(screen(main), "Earlier programmes"));
        // Two taps move the start back one hour in all, so each tap moves the window half an hour,
        // 1,800,000 ms.
        assertEquals(start - 3_600_000L, main.adapter.guideStart);
        assertEquals(start - 3_600_000L, main.guideHeader.start);
        GuideTimeline row = null;
        // The first guide row in view order is used; tapping it opens the sheet for its channel.
        for (View view : views(screen(main))) if (view instanceof GuideTimeline) { row = (GuideTimeline) view; break; }
        assertFalse(row.programs.isEmpty());
        click(row);
        await("the programme sheet", () -> dialogShows("Watch live"));
    }

    @Test public void theStarKeepsAFavouriteAndTheLibraryListsFavouritesAndRecents() throws Exception {
        MainActivity main = home();
        click(described(screen(main), "Live"));
        click(described(screen(main), "Add Reel Movies to favourites"));
        assertTrue(new ViewingState(main).favorite("reel-1"));
        // A watch is recorded straight into ViewingState, without playing anything, so it appears
        // under Recently watched.
        new ViewingState(main).watched("daily-1");
        click(described(screen(main), "Library"));
        assertEquals("Your library", main.title.getText().toString());
        // The library opens on favourites, so only the starred channel is counted.
        assertEquals("1 channel · All categories", subtitle(main));
        assertEquals("Reel Movies", main.adapter.channels.get(0).name);
        click(text(screen(main), "Recently watched"));
        assertEquals("Daily News 24", main.adapter.channels.get(0).name);
        click(text(screen(main), "Favourites"));
        click(described(screen(main), "Remove Reel Movies from favourites"));
        assertTrue(main.adapter.channels.isEmpty());
        assertEquals("Keep your favourites here\nTap the star on any channel.", main.empty.getText().toString());
    }

    @Test public void aLongPressShowsTheScheduleWithWhatIsOnNowAndWatchLiveOpensIt() throws Exception {
        MainActivity main = home();
        click(described(screen(main), "Live"));
        main.search.setText("daily");
        idle();
        // The long press goes to the card itself, because the click helper only taps.
        card(screen(main), "Daily News 24").performLongClick();
        await("the programme sheet", () -> dialogShows("Watch live"));
        View sheet = latestDialog();
        GuideData.Program now = main.guide.entries.get("daily-1").now;
        text(sheet, "ON NOW  ·  " + GuideData.time(now.start) + " – " + GuideData.time(now.stop));
        text(sheet, now.description);
        click(text(sheet, "▶  Watch live"));
        // opening is cleared once the profile request ends, so the started intent can be read
        // afterwards.
        await("the player", () -> !main.opening);
        Intent player = started();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("daily-1", player.getStringExtra("channelId"));
    }

    @Test public void openingAChannelFetchesItsPreferredSourceOrSaysWhyNot() throws Exception {
        MainActivity main = home();
        // The preference is keyed by the lower-case name, the form ChannelLibrary.identity gives,
        // so tapping the card opens arena-3 instead of the first source.
        new ViewingState(main).preferredSource("arena sports", "arena-3");
        click(described(screen(main), "Live"));
        click(card(screen(main), "Arena Sports"));
        await("the profile", () -> !main.opening);
        Intent player = started();
        assertEquals("arena-3", player.getStringExtra("channelId"));
        // The profile extra is JSON whose channel object names the source that was fetched.
        assertEquals("arena-3", new JSONObject(player.getStringExtra("profile")).getJSONObject("channel").getString("id"));
        // A channel missing from the catalogue makes the service answer 404, and the screen shows
        // that status in its message.
        main.play(new Channel(new JSONObject().put("id", "gone").put("name", "Gone")));
        await("the refusal", () -> !main.opening);
        assertEquals("Zalvanex returned HTTP 404. Retry the request.", main.message.getText().toString());
    }

    @Test @Config(qualifiers = "w960dp-h540dp-television")
    public void onTvTheNavigationIsBesideTheContentWithAClockAndAGuideFocusPanel() throws Exception {
        MainActivity main = home();
        // On TV the app starts on the guide, with the clock, a vertical side navigation and a
        // focus panel for the first channel.
        assertEquals("Guide", main.section);
        assertTrue(main.clock.isShown());
        assertEquals(LinearLayoutOrientation.VERTICAL, main.nav.getOrientation());
        assertTrue(main.focusPanel.isShown());
        assertEquals("Arena Sports", main.focusName.getText().toString());
        assertEquals(main.adapter.guideStart + 3 * 3_600_000L, main.adapter.guideEnd);
        click(described(screen(main), "Live"));
        assertEquals(3, main.grid.getSpanCount());
    }

    /**
     * Interface fields are implicitly static and final, so this gives LinearLayout's vertical
     * constant a short name for the assertion above.
     */
    interface LinearLayoutOrientation { int VERTICAL = android.widget.LinearLayout.VERTICAL; }
}
