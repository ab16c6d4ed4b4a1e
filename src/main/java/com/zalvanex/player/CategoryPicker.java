package com.zalvanex.player;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * This dialog lists "All" plus each channel group with its count. Tapping a row closes the dialog
 * and reports that row's value.
 */
final class CategoryPicker extends Dialog {
    final String selected;
    final Selection selection;
    final EditText search;
    final LinearLayout rows;
    /**
     * The case-insensitive keys merge groups that differ only in case into one row, under the
     * first spelling seen. Rows are sorted alphabetically, ignoring case.
     */
    final Map<String, Integer> counts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    final int total;

    CategoryPicker(Context context, List<Channel> channels, String selected, Selection selection) {
        super(context);
        this.selected = selected;
        this.selection = selection;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Counts and total come from the list ChannelLibrary.distinct returns, not from channels
        // as passed in.
        List<Channel> categoryUniqueChannels = ChannelLibrary.distinct(channels);
        total = categoryUniqueChannels.size();
        for (Channel channel : categoryUniqueChannels)
            counts.merge(channel.group, 1, Integer::sum);
        LinearLayout panel = Ui.column(context);
        Ui.pad(panel, 20, 16, 20, 16);
        panel.setBackground(Ui.shape(context, Ui.SURFACE, 0, 18));
        LinearLayout header = Ui.row(context);
        TextView title = Ui.text(context, "Find your channels", 24, Ui.TEXT, true);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageButton close = Ui.bareIcon(context, "close", "Close categories");
        close.setOnClickListener(view -> dismiss());
        header.addView(close, Ui.lp(context, 44, 44));
        panel.addView(header);
        Ui.gap(panel, 12);
        search = new EditText(context);
        search.setSingleLine();
        search.setHint("Search categories");
        search.setContentDescription("Search categories");
        search.setTextColor(Ui.TEXT);
        search.setHintTextColor(Ui.MUTED);
        search.setTextSize(15);
        search.setBackground(Ui.shape(context, Ui.BG, 0, 10));
        Ui.pad(search, 14, 0, 14, 0);
        panel.addView(search, Ui.lp(context, ViewGroup.LayoutParams.MATCH_PARENT, 48));
        Ui.gap(panel, 10);
        ScrollView scroll = new ScrollView(context);
        rows = Ui.column(context);
        scroll.addView(rows);
        panel.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(panel);
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence value, int start, int before, int count) {
                // Rows are rebuilt from scratch on every keystroke.
                filter(value.toString());
            }

            public void afterTextChanged(Editable value) {
            }
        });
        setOnShowListener(view -> {
            Window window = getWindow();
            if (window != null) {
                int width = context.getResources().getDisplayMetrics().widthPixels;
                int height = context.getResources().getDisplayMetrics().heightPixels;
                window.setBackgroundDrawableResource(android.R.color.transparent);
                // The window is capped at 440 × 600 dp but kept 16 dp from each side and 32 dp
                // from top and bottom. On a 360 dp-wide screen the width is 328 dp.
                window.setLayout(Math.min(Ui.dp(context, 440), width - Ui.dp(context, 32)), Math.min(Ui.dp(context, 600), height - Ui.dp(context, 64)));
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
            // With the keyboard hidden and focus on the list, key navigation starts on a category
            // rather than in the search field.
            rows.requestFocus();
        });
        filter("");
    }

    void filter(String query) {
        rows.removeAllViews();
        String needle = query.trim().toLowerCase(Locale.ROOT);
        // The "All" row stays while the query is part of "all categories", for example "all" or
        // "cat".
        if (needle.isEmpty() || "all categories".contains(needle))
            row("All", "All categories", total);
        for (Map.Entry<String, Integer> category : counts.entrySet()) {
            if (category.getKey().toLowerCase(Locale.ROOT).contains(needle))
                row(category.getKey(), category.getKey(), category.getValue());
        }
        // When nothing matches, a single placeholder row is shown.
        if (rows.getChildCount() == 0) {
            TextView empty = Ui.text(getContext(), "No categories found", 14, Ui.MUTED, false);
            Ui.pad(empty, 10, 18, 10, 18);
            rows.addView(empty);
        }
    }

    void row(String value, String label, int total) {
        Context context = getContext();
        LinearLayout row = Ui.row(context);
        row.setFocusable(true);
        row.setClickable(true);
        row.setContentDescription(label + ", " + total + " channels");
        // selected must be non-null. The row whose value equals it is highlighted, and "All" is
        // the value meaning every category.
        row.setBackground(selected.equals(value) ? Ui.interactive(context, true) : Ui.quiet(context, false));
        Ui.pad(row, 12, 0, 12, 0);
        TextView name = Ui.text(context, label, 15, selected.equals(value) ? Ui.ACCENT : Ui.TEXT, selected.equals(value));
        row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(Ui.text(context, String.valueOf(total), 12, Ui.MUTED, false));
        rows.addView(row, Ui.lp(context, ViewGroup.LayoutParams.MATCH_PARENT, 52));
        row.setOnClickListener(view -> {
            dismiss();
            selection.choose(value);
        });
    }

    interface Selection {
        void choose(String value);
    }
}
