/*
 * Builds a scrolling home page from a channel list and guide data: a dated header, a featured
 * spotlight card, a rail of category shortcuts, and horizontal rows of recent, on-now, favourite
 * and per-group channels. show builds a text signature of what the page displays and rebuilds only
 * when it differs from the last one, keeping the scroll position across rebuilds. feature and row
 * append to the shared content column, so the order of calls in show sets the page order. priority
 * ranks group names by keyword and also drives shortName and categoryIcon. User actions go to the
 * supplied Actions.
 */
package com.zalvanex.player;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class HomeScreen extends ScrollView {
    final LinearLayout content;
    final ViewingState state;
    final ChannelAdapter.Actions actions;
    final boolean tv;
    /**
     * Signature of the last built page. It starts empty, so a first show with any content differs
     * from it.
     */
    String rendered = "";

    HomeScreen(Context context, boolean tv, ViewingState state, ChannelAdapter.Actions actions) {
        super(context);
        this.tv = tv;
        this.state = state;
        this.actions = actions;
        setFillViewport(true);
        setVerticalScrollBarEnabled(false);
        setClipToPadding(false);
        content = Ui.column(context);
        Ui.pad(content, 0, 0, 0, 24);
        addView(content);
    }

    void show(List<Channel> channels, GuideData guide) {
        // The minute count changes the signature at each minute boundary, so on-now details
        // refresh even when the channels stay the same. Two calls in the same minute with
        // identical data return early.
        String signature = state.favorites().toString() + state.recent() + System.currentTimeMillis() / 60000L;
        for (Channel channel : channels) {
            signature += channel.id + channel.name + channel.group + channel.logo;
            GuideData.Entry entry = guide == null ? null : guide.entries.get(channel.id);
            if (entry != null && entry.now != null) signature += entry.now.title + entry.now.start;
        }
        // An equal signature means the page would look the same, so nothing is rebuilt and the
        // scroll position is untouched.
        if (rendered.contentEquals(signature)) return;
        rendered = signature;
        int scroll = getScrollY();
        content.removeAllViews();
        // An empty channel list leaves the page blank after clearing it.
        if (channels.isEmpty()) return;
        Context ctx = getContext();
        List<Channel> unique = ChannelLibrary.distinct(channels);
        List<Channel> recentChannels = new ArrayList<>(), favorites = new ArrayList<>(), now = new ArrayList<>();
        // Recent channels keep the order of state.recent(). An id with no matching channel is
        // skipped, and only the first channel with each id is taken.
        for (String id : state.recent()) for (Channel c : channels) if (c.id.equals(id)) { recentChannels.add(c); break; }
        for (Channel channel : channels) if (state.favorite(channel.id)) favorites.add(channel);
        favorites = ChannelLibrary.distinct(favorites);
        for (Channel channel : unique) {
            GuideData.Entry entry = guide == null ? null : guide.entries.get(channel.id);
            // A channel counts as on now only when the guide status is ready and the guide has a
            // current programme for it.
            if (guide != null && guide.status.equals("ready") && entry != null && entry.now != null) now.add(channel);
        }

        LinearLayout header = Ui.row(ctx);
        header.addView(Ui.section(ctx, "What’s on today?", new SimpleDateFormat("EEEE, d MMMM", Locale.getDefault()).format(new Date())),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(Ui.eyebrow(ctx, unique.size() + " CHANNELS"));
        content.addView(header);
        Ui.gap(content, 22);

        // The featured channel is the first recent channel, else the first on-now channel, else
        // the first distinct channel.
        Channel featuredChannel = !recentChannels.isEmpty() ? recentChannels.get(0) : !now.isEmpty() ? now.get(0) : unique.get(0);
        // Without a recent channel, prefer a sports channel that is on now
        if (recentChannels.isEmpty()) {
            // Priority 0 is the sports and cricket bucket. If no on-now channel is in it, the
            // earlier pick stays.
            for (Channel candidate : now) {
                if (priority(candidate.group) == 0) { featuredChannel = candidate; break; }
            }
        }
        feature(featuredChannel, guide, !recentChannels.isEmpty());

        LinkedHashMap<String, List<Channel>> grouped = new LinkedHashMap<>();
        for (Channel channel : unique) grouped.computeIfAbsent(channel.group, k -> new ArrayList<>()).add(channel);
        List<String> groupKeys = new ArrayList<>(grouped.keySet());
        // List.sort is stable, so groups with equal priority keep the first-seen order from the
        // LinkedHashMap.
        groupKeys.sort(Comparator.comparingInt(HomeScreen::priority));

        Ui.gap(content, 22);
        LinearLayout rail = Ui.row(ctx);
        List<String> highlights = new ArrayList<>();
        Set<Integer> priorities = new HashSet<>();
        // Only the first group of each priority becomes a shortcut. For example, the sorted groups
        // Sports HD, Cricket and News give the shortcuts Sports HD and News.
        for (String group : groupKeys) if (priorities.add(priority(group))) highlights.add(group);
        int shortcutCount = Math.min(tv ? 6 : 4, highlights.size());
        for (int i = 0; i < shortcutCount; i++) {
            String group = highlights.get(i);
            LinearLayout button = Ui.column(ctx);
            button.setGravity(Gravity.CENTER);
            Ui.pad(button, 5, 12, 5, 12);
            button.setBackground(Ui.card(ctx, group));
            button.setFocusable(true); button.setClickable(true);
            ImageView categoryIcon = new ImageView(ctx);
            categoryIcon.setImageDrawable(new Ui.Symbol(categoryIcon(group), Ui.ACCENT));
            button.addView(categoryIcon, Ui.lp(ctx, 24, 24));
            Ui.gap(button, 8);
            TextView label = Ui.text(ctx, group, 11, Ui.TEXT, true);
            Ui.ellipsize(label, 1);
            label.setGravity(Gravity.CENTER);
            button.addView(label, Ui.lp(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            button.setContentDescription("Browse " + group);
            button.setOnClickListener(v -> actions.browse(group));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, Ui.dp(ctx, 86), 1);
            // The last shortcut has no right margin, so the rail ends flush.
            params.setMargins(0, 0, Ui.dp(ctx, i == shortcutCount - 1 ? 0 : 8), 0);
            rail.addView(button, params);
        }
        content.addView(rail);

        if (!recentChannels.isEmpty()) row("Recently watched", ChannelLibrary.distinct(recentChannels), guide, null);
        // The On now row's See all link browses with the label All, not a group name.
        if (!now.isEmpty()) row("On now", now, guide, "All");
        if (!favorites.isEmpty()) row("Your favourites", favorites, guide, null);
        // Only the first five groups after sorting get rows, and each row's See all link passes
        // its group name to actions.browse.
        int rows = 0;
        for (String group : groupKeys) {
            row(group, grouped.get(group), guide, group);
            if (++rows == 5) break;
        }
        // The scroll position saved before the rebuild is restored in a posted call, so it runs
        // after the new content has been laid out.
        post(() -> scrollTo(0, scroll));
    }

    /**
     * Appends the spotlight card for one channel, and continuing switches the labels to resume
     * wording. The programme title, time range, minutes left and progress bar appear only when the
     * guide is ready and has a current programme for the channel. Otherwise a generic headline is
     * shown.
     */
    void feature(Channel channel, GuideData guide, boolean continuing) {
        Context ctx = getContext();
        GuideData.Entry entry = guide == null ? null : guide.entries.get(channel.id);
        boolean show = guide != null && guide.status.equals("ready") && entry != null && entry.now != null;
        LinearLayout card = Ui.column(ctx);
        card.setBackground(Ui.shape(ctx, Ui.tint(channel.group), 0, 22));
        Ui.pad(card, tv ? 28 : 20, 18, tv ? 28 : 20, 18);
        LinearLayout top = Ui.row(ctx);
        top.addView(Ui.eyebrow(ctx, continuing ? "BACK TO YOUR CHANNEL" : "LIVE SPOTLIGHT"), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        top.addView(Ui.text(ctx, "● LIVE", 10, Ui.ACCENT, true));
        card.addView(top);
        Ui.gap(card, tv ? 12 : 16);
        LinearLayout hero = Ui.row(ctx);
        FrameLayout tile = Ui.logo(ctx, channel.name, channel.logo, tv ? 60 : 54);
        hero.addView(tile, Ui.lp(ctx, tv ? 60 : 54, tv ? 60 : 54));
        LinearLayout copy = Ui.column(ctx);
        Ui.pad(copy, 16, 0, 0, 0);
        TextView name = Ui.text(ctx, channel.name, tv ? 22 : 17, Ui.TEXT, true);
        Ui.ellipsize(name, 2);
        copy.addView(name);
        Ui.gap(copy, 6);
        copy.addView(Ui.text(ctx, channel.group, 11, 0xFFC0CBD1, false));
        hero.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        card.addView(hero);
        Ui.gap(card, tv ? 12 : 16);
        TextView headline = Ui.text(ctx, show ? entry.now.title : "Your next watch starts here.", tv ? 28 : 23, Ui.TEXT, true);
        headline.setLetterSpacing(-0.025f); Ui.ellipsize(headline, 2); card.addView(headline);
        Ui.gap(card, 12);
        if (show) {
            LinearLayout row = Ui.row(ctx);
            row.addView(Ui.text(ctx, GuideData.time(entry.now.start) + " – " + GuideData.time(entry.now.stop), 11, 0xFFC0CBD1, false), new LinearLayout.LayoutParams(0, -2, 1));
            // Minutes left are rounded up and never drop below zero. For example, 90 seconds
            // remaining gives (90000 + 59999) / 60000 = 2 min.
            long left = Math.max(0, (GuideData.instant(entry.now.stop) - System.currentTimeMillis() + 59999) / 60000);
            row.addView(Ui.text(ctx, left + " min left", 11, 0xFFC0CBD1, false)); card.addView(row); Ui.gap(card, 10);
            ProgressBar progress = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal); progress.setMax(100);
            progress.setProgress(entry.now.progress()); progress.setProgressTintList(ColorStateList.valueOf(Ui.ACCENT));
            progress.setProgressBackgroundTintList(ColorStateList.valueOf(0x404F6573));
            card.addView(progress, Ui.lp(ctx, ViewGroup.LayoutParams.MATCH_PARENT, 3)); Ui.gap(card, 18);
        }
        LinearLayout row = Ui.row(ctx);
        TextView play = Ui.primary(ctx, continuing ? "▶  Watch again" : "▶  Watch now"); play.setOnClickListener(v -> actions.play(channel));
        row.addView(play, tv ? Ui.lp(ctx, 190, 48) : new LinearLayout.LayoutParams(0, Ui.dp(ctx, 48), 1));
        ImageButton guideButton = Ui.bareIcon(ctx, "list", "Programme details");
        guideButton.setBackground(Ui.shape(ctx, 0x22334455, 0, 14)); guideButton.setOnClickListener(v -> actions.details(channel));
        LinearLayout.LayoutParams guideParams = Ui.lp(ctx, 48, 48); guideParams.leftMargin = Ui.dp(ctx, 10); row.addView(guideButton, guideParams);
        card.addView(row); content.addView(card, Ui.lp(ctx, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Ranks a group by the first keyword that matches its lowercased name, checked in this order.
     * A name containing both sport and news ranks 0, and a name matching no keyword ranks 5.
     */
    static int priority(String group) {
        String value = group.toLowerCase(Locale.ROOT);
        if (value.contains("sport") || value.contains("cricket")) return 0;
        if (value.contains("entertainment")) return 1;
        if (value.contains("movie")) return 2;
        if (value.contains("news")) return 3;
        if (value.contains("kid")) return 4;
        return 5;
    }

    /**
     * Maps a group to a fixed short label by its priority bucket, with cricket names labelled
     * apart from other sports. Unmatched groups are returned unchanged.
     */
    static String shortName(String group) {
        int priority = priority(group);
        if (priority == 0) return group.toLowerCase(Locale.ROOT).contains("cricket") ? "Cricket" : "Sports";
        if (priority == 1) return "Entertainment";
        if (priority == 2) return "Movies";
        if (priority == 3) return "News";
        if (priority == 4) return "Kids";
        return group;
    }

    static String categoryIcon(String group) {
        int priority = priority(group);
        // Entertainment (1) and unmatched (5) groups both fall through to the live-tv icon.
        return priority == 0 ? "sport" : priority == 2 ? "film" : priority == 3 ? "news" : priority == 4 ? "smile" : "live-tv";
    }

    /**
     * Appends a titled horizontal rail of at most 20 channels. A non-null browse adds a See all
     * link that passes it to actions.browse. An empty list adds nothing, not even the leading gap.
     */
    void row(String title, List<Channel> channels, GuideData guide, String browse) {
        if (channels.isEmpty()) return;
        Context ctx = getContext();
        Ui.gap(content, 26);
        LinearLayout header = Ui.row(ctx);
        header.addView(Ui.text(ctx, title, tv ? 21 : 19, Ui.TEXT, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (browse != null) {
            TextView all = Ui.text(ctx, "See all  ›", 12, Ui.ACCENT, true); all.setGravity(Gravity.CENTER);
            all.setBackground(Ui.quiet(ctx, false)); all.setFocusable(true); all.setClickable(true);
            all.setOnClickListener(v -> actions.browse(browse));
            header.addView(all, Ui.lp(ctx, 74, 40));
        }
        content.addView(header); Ui.gap(content, 10);
        RecyclerView recycler = new RecyclerView(ctx);
        recycler.setLayoutManager(new LinearLayoutManager(ctx, RecyclerView.HORIZONTAL, false));
        recycler.setNestedScrollingEnabled(false); recycler.setItemAnimator(null); recycler.setClipToPadding(false);
        ChannelAdapter adapter = new ChannelAdapter(state, actions, tv); adapter.rail = true;
        recycler.setAdapter(adapter);
        adapter.submit(channels.subList(0, Math.min(20, channels.size())), guide, false);
        content.addView(recycler, Ui.lp(ctx, ViewGroup.LayoutParams.MATCH_PARENT, tv ? 230 : 218));
    }
}
