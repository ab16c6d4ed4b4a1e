/*
 * Shows a PlayerChannelList inside a dialog with a title row and a close button, docked to the end
 * edge of the screen. Picking a channel dismisses the dialog and then passes the channel to the
 * caller's Selection. When the dialog appears it sizes its window, scrolls the list to the current
 * channel and moves focus to the list. The browser's adapter, search field, count and list are
 * copied into fields of the dialog.
 */
package com.zalvanex.player;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/** Channel surfer dialog docked to the end of the screen. */
final class PlayerChannels extends Dialog {
    interface Selection { void open(Channel channel); }

    final boolean tv; final PlayerChannelList browser; final ChannelAdapter adapter;
    final EditText search; final TextView count; final RecyclerView list;

    PlayerChannels(Context context, boolean tv, String currentId, Selection onSelect) {
        super(context); this.tv = tv; requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout shell = Ui.column(context); shell.setBackground(Ui.shape(context, Ui.BG, Ui.BORDER, 24));
        Ui.pad(shell, 18, 12, 18, 12);
        LinearLayout header = Ui.row(context);
        header.addView(Ui.text(context, "CHANNEL SURFING", 10, Ui.ACCENT, true), new LinearLayout.LayoutParams(0, -2, 1));
        ImageButton close = Ui.bareIcon(context, "close", "Close channel search"); close.setOnClickListener(v -> dismiss());
        header.addView(close, Ui.lp(context, 44, 44)); shell.addView(header);

        // Dismissing first closes the surfer before the caller's open runs.
        browser = new PlayerChannelList(context, tv, currentId, channel -> { dismiss(); onSelect.open(channel); });
        adapter = browser.adapter; search = browser.search; count = browser.count; list = browser.list;
        shell.addView(browser, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(shell);
        // Sizing, scrolling to the current channel and focusing the list wait until the dialog is
        // showing; the browser's constructor has already filled the list by then.
        setOnShowListener(dialog -> { resize(); browser.scrollToSelected(); list.requestFocus(); });
    }

    void resize() {
        Window window = getWindow(); if (window == null) return;
        Context context = getContext(); window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setGravity(Gravity.END);
        int width = context.getResources().getDisplayMetrics().widthPixels;
        boolean landscape = width > context.getResources().getDisplayMetrics().heightPixels;
        // Width is capped at 400 dp on TV, 340 dp in landscape and 420 dp otherwise, but never
        // more than the screen width; a height of -1 fills the screen height.
        window.setLayout(Math.min(Ui.dp(context, tv ? 400 : landscape ? 340 : 420), width), -1);
        window.setDimAmount(0.25f);
        // Keeps the keyboard hidden on open even though the panel holds a search field.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
}
