/*
 * Builds and shows a one-off dialog for one channel. It has a header with logo, name, group and
 * close button, a scrolling list of programmes, and a Watch live button that dismisses the dialog
 * and then runs the given callback. Programmes come from the guide entry's full list, or from its
 * now and next items when that list is empty. Ended programmes are skipped and at most 20 are
 * shown. The window is placed and sized after show() from the screen's dimensions.
 */
package com.zalvanex.player;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Programme schedule sheet for a channel, with a button to watch it live. */
final class ProgramSheet {
    static void show(Activity activity, Channel channel,
        GuideData.Entry entry, Runnable watchLive) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = Ui.column(activity); Ui.pad(root, 22, 18, 22, 24);
        root.setBackground(Ui.shape(activity, Ui.SURFACE, 0, 24));
        LinearLayout top = Ui.row(activity);
        top.addView(Ui.logo(activity, channel.name, channel.logo, 54), Ui.lp(activity, 54, 54));
        LinearLayout heading = Ui.column(activity); Ui.pad(heading, 14, 0, 10, 0);
        TextView name = Ui.text(activity, channel.name, 20, Ui.TEXT, true); Ui.ellipsize(name, 2);
        heading.addView(name); Ui.gap(heading, 6);
        heading.addView(Ui.text(activity, channel.group, 12, Ui.MUTED, false));
        top.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));
        ImageButton close = Ui.bareIcon(activity, "close", "Close programme guide");
        close.setOnClickListener(v -> dialog.dismiss()); top.addView(close, Ui.lp(activity, 44, 44));
        root.addView(top); Ui.gap(root, 22);

        LinearLayout content = Ui.column(activity); int shown = 0;
        List<GuideData.Program> schedule = new ArrayList<>();
        // A null entry leaves the schedule empty, so only the no-information message appears.
        if (entry != null) { schedule.addAll(entry.programs); if (schedule.isEmpty()) {
            if (entry.now != null) schedule.add(entry.now); if (entry.next != null) schedule.add(entry.next);
        } }
        long currentTime = System.currentTimeMillis();
        for (GuideData.Program item : schedule) {
            // Programmes whose stop time is already past are dropped and do not count toward the
            // limit.
            if (GuideData.instant(item.stop) < currentTime) continue;
            LinearLayout block = Ui.column(activity); Ui.pad(block, 14, 14, 14, 14);
            // Having passed the stop check, a programme that has also started is on air; for
            // example, 19:00–20:00 viewed at 19:30 is marked ON NOW on a raised background.
            boolean onAir = GuideData.instant(item.start) <= currentTime;
            block.setBackground(Ui.shape(activity, onAir ? Ui.RAISED : Ui.BG, 0, 14));
            block.addView(Ui.eyebrow(activity, (onAir ? "ON NOW  ·  " : "") + GuideData.time(item.start) + " – " + GuideData.time(item.stop)));
            Ui.gap(block, 9); block.addView(Ui.text(activity, item.title, 17, Ui.TEXT, true));
            if (!item.description.isBlank()) { Ui.gap(block, 8); block.addView(Ui.text(activity, item.description, 13, Ui.MUTED, false)); }
            content.addView(block, Ui.lp(activity, -1, -2)); Ui.gap(content, 10);
            // Stops after the twentieth displayed block.
            if (++shown == 20) break;
        }
        if (shown == 0) content.addView(Ui.text(activity, "No programme information is available for this channel.", 14, Ui.MUTED, false));
        ScrollView scroll = new ScrollView(activity); scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1)); Ui.gap(root, 12);
        TextView watch = Ui.primary(activity, "▶  Watch live");
        watch.setOnClickListener(v -> { dialog.dismiss(); watchLive.run(); });
        root.addView(watch, Ui.lp(activity, -1, 48));

        // The window is configured after show(), once the content view is set and the dialog is on
        // screen.
        dialog.setContentView(root); dialog.show(); Window window = dialog.getWindow();
        if (window != null) {
            int width = activity.getResources().getDisplayMetrics().widthPixels;
            int height = activity.getResources().getDisplayMetrics().heightPixels;
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // Portrait or square screens dock the sheet to the bottom, while landscape screens
            // centre it.
            window.setGravity(width <= height ? Gravity.BOTTOM : Gravity.CENTER);
            // Width stops at 520 dp or the screen width, and height stops at 620 dp or the screen
            // height less 48 dp, so on a screen 500 dp tall the sheet is 452 dp high.
            window.setLayout(Math.min(Ui.dp(activity, 520), width), Math.min(Ui.dp(activity, 620), height - Ui.dp(activity, 48)));
            window.setDimAmount(.5f);
        }
    }
}
