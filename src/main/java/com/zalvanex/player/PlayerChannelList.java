/*
 * Builds a vertical panel with a heading and result count, a search field, All/Favourites chips
 * and a channel RecyclerView, and keeps the list in step with them through filter(). Each
 * keystroke, chip tap, new guide and favourite toggle calls filter(), which rebuilds the visible
 * list from ChannelLibrary and recolours the chips. Rows report taps back through the
 * ChannelAdapter.Actions methods. play() swaps in the channel's preferred source before handing it
 * to the Selection callback, and favorite() flips saved state and then refilters. selectedId feeds
 * both the adapter's highlight and scrollToSelected().
 */
package com.zalvanex.player;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Searchable channel list shown while watching, with an all/favourites filter. */
final class PlayerChannelList extends LinearLayout implements ChannelAdapter.Actions {
    /**
     * Receives the channel chosen in play(), which may be a different source from the tapped row.
     */
    interface Selection { void open(Channel channel); }

    final ViewingState state; final RecyclerView list; final ChannelAdapter adapter;
    final EditText search; final TextView all, favourites, count;
    /**
     * favouritesOnly starts false to match the pre-selected All chip; guide stays null until
     * guide() supplies data, and each filter() passes it to the adapter.
     */
    final Selection selection; String selectedId; boolean favouritesOnly; GuideData guide;

    PlayerChannelList(Context context, boolean tv, String currentId, Selection onSelect) {
        super(context); setOrientation(VERTICAL); selection = onSelect; selectedId = currentId;
        state = new ViewingState(context); setBackgroundColor(Ui.BG);

        LinearLayout top = Ui.row(context);
        // Zero width with weight 1 lets the title take all spare width, which pushes the count to
        // the end of the row.
        top.addView(Ui.text(context, "Up next on your TV", tv ? 21 : 20, Ui.TEXT, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        count = Ui.text(context, "", 11, Ui.MUTED, false); top.addView(count);
        addView(top, Ui.lp(context, -1, 38));

        LinearLayout box = Ui.row(context);
        box.setBackground(Ui.shape(context, Ui.SURFACE, 0, 14));
        ImageView icon = new ImageView(context);
        icon.setImageDrawable(new Ui.Symbol("search", Ui.MUTED));
        LinearLayout.LayoutParams iconLp = Ui.lp(context, 18, 18); iconLp.leftMargin = Ui.dp(context, 14);
        box.addView(icon, iconLp);
        search = new EditText(context); search.setSingleLine(); search.setTextSize(14);
        search.setTextColor(Ui.TEXT); search.setHintTextColor(Ui.MUTED);
        search.setHint("Search channels"); search.setContentDescription("Search channels while watching");
        search.setBackgroundColor(Color.TRANSPARENT); Ui.pad(search, 12, 0, 10, 0);
        box.addView(search, new LinearLayout.LayoutParams(0, Ui.dp(context, 44), 1));
        addView(box);
        Ui.gap(this, 10);

        LinearLayout chips = Ui.row(context);
        all = Ui.chip(context, "All channels", true);
        favourites = Ui.chip(context, "Favourites", false);
        for (TextView chip : new TextView[]{all, favourites}) {
            LinearLayout.LayoutParams chipLp = Ui.lp(context, -2, 36); chipLp.rightMargin = Ui.dp(context, 8);
            chips.addView(chip, chipLp);
        }
        addView(chips); Ui.gap(this, 8);
        all.setOnClickListener(v -> { favouritesOnly = false; filter(); });
        favourites.setOnClickListener(v -> { favouritesOnly = true; filter(); });

        list = new RecyclerView(context); list.setLayoutManager(new LinearLayoutManager(context));
        // With no item animator, the frequent list swaps caused by filtering redraw rows without
        // change animations.
        list.setItemAnimator(null); list.setClipToPadding(false);
        adapter = new ChannelAdapter(state, this, tv); adapter.compact = true; adapter.selectedId = currentId;
        list.setAdapter(adapter);
        // Zero height with weight 1 gives the list all the vertical space left under the search
        // box and chips.
        addView(list, new LinearLayout.LayoutParams(-1, 0, 1));

        // Every text change refilters, and the filter() call made right after registering the
        // watcher fills the list for the first time.
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) { filter(); }
            public void afterTextChanged(Editable s) {}
        }); filter();
    }

    /**
     * Matching is a case-insensitive substring test of the trimmed term against name and group
     * joined by a space, so "news" matches a channel named "Daily" in group "News" through "daily
     * news".
     */
    void filter() {
        String term = search.getText().toString().trim().toLowerCase(Locale.ROOT);
        List<Channel> channels = ChannelLibrary.all(); List<Channel> result = new ArrayList<>();
        Set<String> saved = state.favorites(); Set<String> savedKeys = new HashSet<>();
        // Favourites are saved per source id, so the saved ids are turned into identity keys; a
        // distinct entry then counts as a favourite when any source sharing its identity was
        // saved.
        if (favouritesOnly) for (Channel channel : channels)
            if (saved.contains(channel.id)) savedKeys.add(ChannelLibrary.identity(channel));
        for (Channel channel : ChannelLibrary.distinct(channels)) {
            if (favouritesOnly && !savedKeys.contains(ChannelLibrary.identity(channel))) continue;
            if (!term.isEmpty() && !(channel.name + " " + channel.group).toLowerCase(Locale.ROOT).contains(term))
                continue;
            result.add(channel);
        }
        adapter.submit(result, guide, false);
        // Zero results show "No channels found", one shows "1 channel" and twelve show "12
        // channels".
        count.setText(result.isEmpty() ? "No channels found" : result.size() + " " + (result.size() == 1 ? "channel" : "channels"));
        // Chip colours are recomputed on every filter so they always follow favouritesOnly.
        all.setBackground(Ui.shape(getContext(), favouritesOnly ? Ui.SURFACE : Ui.ACCENT, 0, 18));
        favourites.setBackground(Ui.shape(getContext(), favouritesOnly ? Ui.ACCENT : Ui.SURFACE, 0, 18));
        all.setTextColor(favouritesOnly ? Ui.MUTED : Ui.INK); favourites.setTextColor(favouritesOnly ? Ui.INK : Ui.MUTED);
    }

    /**
     * Only moves the highlight without refiltering; notifyDataSetChanged rebinds every row so the
     * old highlight clears.
     */
    void selected(String id) { selectedId = id; adapter.selectedId = id; adapter.notifyDataSetChanged(); }
    /**
     * Stores the guide and refilters, so the adapter is resubmitted with the new guide data.
     */
    void guide(GuideData data) { guide = data; filter(); }

    /**
     * Looks up the identity of the selected id, then scrolls to the first adapter row with that
     * identity, because the row shown may be another source of the same channel; with no matching
     * row the scroll position is left as it is.
     */
    void scrollToSelected() {
        String identity = "";
        for (Channel channel : ChannelLibrary.all()) if (channel.id.equals(selectedId)) {
            identity = ChannelLibrary.identity(channel); break;
        }
        for (int index = 0; index < adapter.channels.size(); index++)
            if (ChannelLibrary.identity(adapter.channels.get(index)).equals(identity)) {
                list.scrollToPosition(index); return;
            }
    }

    /**
     * Opens the source whose id was stored as preferred for this channel's identity when it is
     * among the sources of channel.id; otherwise the tapped channel itself is opened.
     */
    @Override public void play(Channel channel) {
        String preferred = state.preferredSource(ChannelLibrary.identity(channel));
        for (Channel source : ChannelLibrary.sources(channel.id)) if (source.id.equals(preferred)) { channel = source; break; }
        selection.open(channel);
    }

    /**
     * A favourite saved on any source marks the whole identity, so the toggle takes off every saved
     * source, or saves the shown one when none is. Re-filtering right after the toggle drops an
     * unfavourited channel at once while the favourites filter is on.
     */
    @Override public void favorite(Channel channel) {
        Set<String> saved = state.favorites(); boolean removed = false;
        for (Channel source : ChannelLibrary.sources(channel.id)) if (saved.contains(source.id)) { state.toggle(source.id); removed = true; }
        // Example: with sources A and B where only B is saved, B is toggled and A is left alone;
        // with neither saved, the shown channel's id is toggled.
        if (!removed) state.toggle(channel.id); filter();
    }
}
