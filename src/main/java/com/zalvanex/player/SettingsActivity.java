/*
 * Builds the settings screen in code and rebuilds it from ViewingState with render(), which runs
 * on creation, after each choice dialog and after clearing history. heading() opens a bordered
 * section and stores it in group, and row(), choice(), toggle(), action() and note() append to
 * that section. Each of these must therefore follow the heading it belongs under. Choice rows
 * write through a Change callback and re-render to show the new value, while toggle rows update
 * state and their On/Off label in place. UpdateNotice follows the activity's start, stop, focus
 * and destroy events.
 */
package com.zalvanex.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Arrays;

/** Settings screen: rows grouped under headings in a single centred column. */
public final class SettingsActivity extends Activity {
    /**
     * Change receives the chosen option's text; Toggle receives the switch's new checked state.
     */
    interface Change { void set(String value); }
    interface Toggle { void set(boolean value); }

    /**
     * group is the section that rows are added to; before the first heading it is null and rows go
     * straight into content.
     */
    ViewingState state; LinearLayout content; LinearLayout group; UpdateNotice updates;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved); state = new ViewingState(this);
        updates = new UpdateNotice(this); render();
    }

    /**
     * UpdateNotice is told when the screen comes to the foreground and, in onStop, when it leaves.
     */
    @Override protected void onStart() { super.onStart(); updates.onForeground(); }
    @Override protected void onStop() { updates.onBackground(); super.onStop(); }
    /** Forwards window focus changes to the update notice. */
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus); if (updates != null) updates.onWindowFocusChanged(hasFocus);
    }
    @Override protected void onDestroy() { if (updates != null) updates.close(); super.onDestroy(); }

    /**
     * Detects a television by the configuration's UI mode type; the result is passed to the
     * startup-screen setting and fixes the column width.
     */
    boolean isTv() {
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Each call discards the old views and builds a fresh tree, so every row shows the value
     * currently stored in state.
     */
    void render() {
        LinearLayout outer = Ui.column(this); outer.setBackgroundColor(Ui.BG); Ui.inset(this, outer);
        LinearLayout top = Ui.row(this); Ui.pad(top, 16, 10, 16, 10);
        ImageButton back = Ui.bareIcon(this, "back", "Back"); back.setOnClickListener(v -> finish());
        top.addView(back, Ui.lp(this, 44, 44));
        TextView heading = Ui.text(this, "Your space", 28, Ui.TEXT, true);
        Ui.pad(heading, 16, 0, 0, 0); top.addView(heading); outer.addView(top);

        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        content = Ui.column(this); Ui.pad(content, 20, 0, 20, 24);
        // Centred single column; fixed width on TV, full width elsewhere.
        LinearLayout center = Ui.column(this); center.setGravity(Gravity.CENTER_HORIZONTAL);
        // On TV the column is held at 660 wide; elsewhere it spans the screen.
        center.addView(content, isTv() ? Ui.lp(this, 660, -2) : Ui.lp(this, -1, -2));
        scroll.addView(center); outer.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(outer);

        TextView tag = Ui.text(this, "Made for the way you watch.", 20, Ui.TEXT, true);
        content.addView(tag); Ui.gap(content, 7);
        content.addView(Ui.text(this, "Playback, browsing and your account.", 12, Ui.MUTED, false));

        heading("Browse your way");
        choice("Startup screen", state.startSection(isTv()),
                new String[] {"Home", "Live", "Favourites", "Guide"}, state::startSection);
        choice("Channel layout", state.listLayout() ? "List" : "Grid", new String[] {"List", "Grid"},
                value -> state.listLayout(value.equals("List")));
        choice("Sort channels", state.sort(), new String[] {"Default", "A–Z", "Z–A"}, state::sort);

        heading("Picture & sound");
        // codes and languages are parallel arrays, so index i in one matches index i in the other.
        final String[] codes = {"", "hi", "en", "ta", "te", "ml", "kn", "bn", "mr"};
        final String[] languages = {"Device default","Hindi","English","Tamil","Telugu","Malayalam","Kannada","Bengali","Marathi"};
        // A stored code that matches no entry leaves index 0, Device default; a stored "ta" gives
        // index 3, Tamil.
        int current = 0; for (int i = 0; i < codes.length; i++) if (codes[i].equals(state.audioLanguage())) current = i;
        choice("Preferred audio", languages[current], languages, value -> {
            // Maps the chosen label back to its code by the same index.
            for (int i = 0; i < languages.length; i++) if (languages[i].equals(value)) state.audioLanguage(codes[i]); });
        // Any stored height other than 720 or 1080 shows as Auto, and choosing Auto stores 0.
        String quality = state.maxHeight() == 720 ? "720p" : state.maxHeight() == 1080 ? "1080p" : "Auto";
        choice("Maximum quality", quality, new String[] {"Auto", "720p", "1080p"},
                value -> state.maxHeight(value.equals("720p") ? 720 : value.equals("1080p") ? 1080 : 0));
        note("Auto adapts to your connection within this limit. Choosing a resolution in the player overrides the limit for that source.");
        choice("Buffering", state.bufferMode(), new String[] {"Balanced", "Smoother playback", "Quick start"}, state::bufferMode);
        note("Smoother playback keeps more video buffered. Quick start uses a smaller buffer and may pause more on an unstable connection.");
        toggle("Auto-switch source", state.autoSwitch(), state::autoSwitch);
        note("When playback fails, try each other saved link for the same channel once. You can still choose a source manually.");
        toggle("Enable available subtitles", state.subtitles(), state::subtitles);
        toggle("Keep screen awake while watching", state.keepAwake(), state::keepAwake);

        heading("Account & app");
        action("Check for updates", "Current version 1.3.0", () -> updates.check(true));
        // Clearing needs confirmation; the dialog's Clear button clears recent history and then
        // re-renders the screen.
        action("Clear recently watched", "Favourites will be kept", () -> new AlertDialog.Builder(this)
                .setTitle("Clear viewing history?")
                .setMessage("This removes recently watched channels from this device.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Clear", (dialog, choice) -> { state.clearRecent(); render(); })
                .show());
        action("Sign out", "Remove the account session from this device", () -> new AlertDialog.Builder(this)
                .setTitle("Sign out?").setNegativeButton("Cancel", null)
                .setPositiveButton("Sign out", (dialog, choice) -> {
                    // Signs out through AppApi and wipes local viewing state and the channel
                    // library. It then opens MainActivity with NEW_TASK and CLEAR_TASK so the old
                    // back stack is dropped, and finishes this screen.
                    new AppApi().logout(); state.clear(); ChannelLibrary.clear();
                    startActivity(new Intent(this, MainActivity.class).addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    finish(); }).show());

        note("Zalvanex 1.3.0 · Settings apply on this device. Audio, subtitles and quality depend on the tracks supplied by each channel.");
    }

    // Starts a new section: a heading, then a surface that the following rows are added to.
    void heading(String title) {
        Ui.gap(content, 24);
        content.addView(Ui.text(this, title, 18, Ui.TEXT, true));
        Ui.gap(content, 12);
        // Replacing group here makes every later row and note land in this newest section until
        // the next heading.
        group = Ui.column(this);
        group.setBackground(Ui.shape(this, Ui.SURFACE, Ui.BORDER, 16));
        Ui.pad(group, 14, 0, 14, 0);
        content.addView(group, Ui.lp(this, -1, -2));
    }

    LinearLayout row(String title, String detail) {
        // A divider goes before each row except the first child of its container; notes count as
        // children too, so a row that follows a note also gets one.
        LinearLayout dock = group != null ? group : content;
        if (dock.getChildCount() > 0) {
            View divider = new View(this); divider.setBackgroundColor(Ui.BORDER);
            dock.addView(divider, Ui.lp(this, -1, 1)); }
        LinearLayout row = Ui.row(this); Ui.pad(row, 2, 15, 2, 15);
        // Focusable and clickable rows can be reached and activated by key navigation as well as
        // by touch.
        row.setBackground(Ui.quiet(this, false)); row.setMinimumHeight(Ui.dp(this, 68));
        row.setFocusable(true); row.setClickable(true);
        LinearLayout text = Ui.column(this);
        text.addView(Ui.text(this, title, 15, Ui.TEXT, true));
        // An empty detail adds no second line, which changes what labelAt() returns for this row.
        if (!detail.isEmpty()) { Ui.gap(text, 6); text.addView(Ui.text(this, detail, 12, Ui.MUTED, false)); }
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        dock.addView(row, Ui.lp(this, -1, -2)); return row;
    }

    /**
     * Returns the last child of the row's text column: the detail line when one exists, otherwise
     * the title. Toggle rows always pass On or Off, so they get the detail line.
     */
    View labelAt(LinearLayout row) {
        return ((LinearLayout) row.getChildAt(0)).getChildAt(
                ((LinearLayout) row.getChildAt(0)).getChildCount() - 1);
    }

    void choice(String title, String value, String[] options, Change change) {
        LinearLayout line = row(title, value);
        line.addView(Ui.text(this, "›", 24, Ui.MUTED, false));
        line.setOnClickListener(v -> {
            // The current value's index preselects the matching option, so "Z–A" gives 2; a value
            // missing from options gives -1 and nothing is checked.
            int selected = Arrays.asList(options).indexOf(value);
            new AlertDialog.Builder(this).setTitle(title)
                .setSingleChoiceItems(options, selected, (dialog, index) -> {
                    // Saving and then re-rendering rebuilds this row so it shows the new value.
                    change.set(options[index]); dialog.dismiss(); render(); })
                .setNegativeButton("Cancel", null).show();
        });
    }

    void toggle(String title, boolean enabled, Toggle toggle) {
        LinearLayout line = row(title, enabled ? "On" : "Off");
        Switch sw = new Switch(this); sw.setChecked(enabled);
        sw.setContentDescription(title);
        sw.setOnCheckedChangeListener((button, checked) -> {
            // The state and the On/Off label change in place, with no re-render.
            toggle.set(checked); ((TextView) labelAt(line)).setText(checked ? "On" : "Off"); });
        // Tapping anywhere on the row flips the switch, which fires the listener above.
        line.addView(sw); line.setOnClickListener(v -> sw.setChecked(!sw.isChecked()));
    }

    void action(String title, String detail, Runnable runnable) {
        row(title, detail).setOnClickListener(v -> runnable.run());
    }

    /**
     * Notes join the current section, or content when no heading has run yet.
     */
    void note(String text) {
        TextView view = Ui.text(this, text, 12, Ui.MUTED, false); Ui.pad(view, 4, 4, 4, 10);
        view.setLineSpacing(Ui.dp(this, 3), 1);
        (group != null ? group : content).addView(view);
    }
}
