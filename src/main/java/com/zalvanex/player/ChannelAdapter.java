package com.zalvanex.player;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Shared adapter for grid, rail and guide-row presentations of a channel list.
 */
final class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.Holder> {
    final List<Channel> channels = new ArrayList<>();
    final ViewingState state;
    final Actions actions;
    final boolean tv;
    boolean compact;
    boolean rail;
    boolean scheduleMode;
    /**
     * An empty value means no channel is highlighted.
     */
    String selectedId = "";
    /**
     * These are the favourite ids as of the last submit. They are compared with the current set,
     * so a star change rebinds that row.
     */
    Set<String> boundFavorites = new HashSet<>();
    GuideData guide;
    long guideStart;
    long guideEnd;
    /**
     * Rows call back through these. details defaults to play, while preview and browse do nothing
     * unless overridden.
     */
    interface Actions {
        void play(Channel channel);

        void favorite(Channel channel);

        default void details(Channel channel) {
            play(channel);
        }

        default void preview(Channel channel) {
        }

        default void browse(String category) {
        }
    }

    ChannelAdapter(ViewingState state, Actions actions, boolean tv) {
        this.state = state;
        this.actions = actions;
        this.tv = tv;
        setHasStableIds(true);
    }

    /**
     * The diff is computed from a copy of the old rows before the fields are replaced. The fields
     * are replaced before dispatch because rebinding during dispatch reads channels, guide and
     * scheduleMode.
     */
    void submit(List<Channel> next, GuideData nextGuide, boolean nextMode) {
        List<Channel> old = new ArrayList<>(channels);
        GuideData oldGuide = guide;
        boolean oldMode = scheduleMode;
        Set<String> oldFavorites = boundFavorites;
        Set<String> newFavorites = state.favorites();
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            public int getOldListSize() {
                return old.size();
            }

            public int getNewListSize() {
                return next.size();
            }

            public boolean areItemsTheSame(int oldItem, int newItem) {
                return old.get(oldItem).id.equals(next.get(newItem).id);
            }

            public boolean areContentsTheSame(int oldItem, int newItem) {
                Channel before = old.get(oldItem);
                Channel after = next.get(newItem);
                // The guide is compared by reference, so any new GuideData instance rebinds every
                // row even when its data is unchanged. A mode switch also rebinds every row.
                return oldFavorites.contains(before.id) == newFavorites.contains(after.id) && oldMode == nextMode && before.name.equals(after.name) && before.group.equals(after.group) && before.logo.equals(after.logo) && oldGuide == nextGuide;
            }
        });
        channels.clear();
        channels.addAll(next);
        guide = nextGuide;
        scheduleMode = nextMode;
        boundFavorites = newFavorites;
        diff.dispatchUpdatesTo(this);
    }

    @Override
    public int getItemViewType(int position) {
        // Schedule mode wins over compact: 2 is a guide row, 1 a compact row and 0 a card. Setting
        // compact or rail notifies nothing by itself.
        return scheduleMode ? 2 : compact ? 1 : 0;
    }

    @Override
    public long getItemId(int position) {
        String id = channels.get(position).id;
        // The stable id is a multiply-by-31 hash of the id string, seeded with this constant, and
        // overflow wraps. For id "a": 1125899906842597 × 31 + 97 = 34902897112120604. An empty id
        // yields the seed itself.
        long hash = 1125899906842597L;
        for (int i = 0; i < id.length(); i++)
            hash = hash * 31 + id.charAt(i);
        return hash;
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        return new Holder(parent.getContext(), type);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        holder.bind(channels.get(position), position);
    }

    final class Holder extends RecyclerView.ViewHolder {
        final LinearLayout card;
        final FrameLayout frame;
        FrameLayout artwork;
        TextView live;
        final TextView initials;
        final ImageView logo;
        final TextView title;
        final TextView category;
        final TextView program;
        final TextView time;
        final ImageButton star;
        final ProgressBar progress;
        GuideTimeline timeline;
        TextView number;
        final int mode;
        Channel boundChannel;

        Holder(Context context, int mode) {
            // Mode 0 stacks artwork above the text; modes 1 and 2 lay out left to right.
            super(mode == 0 ? Ui.column(context) : Ui.row(context));
            this.mode = mode;
            card = (LinearLayout) itemView;
            card.setFocusable(true);
            card.setClickable(true);
            // rail is read only here, when the holder is created. Rail cards are 224 dp wide on TV
            // or 182 dp otherwise, and they fill the rail's height.
            RecyclerView.LayoutParams margins = new RecyclerView.LayoutParams(rail ? Ui.dp(context, tv ? 224 : 182) : ViewGroup.LayoutParams.MATCH_PARENT, rail ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
            margins.setMargins(Ui.dp(context, mode == 0 ? 4 : 0), Ui.dp(context, mode == 0 ? 5 : 3), Ui.dp(context, mode == 0 ? 4 : 0), Ui.dp(context, mode == 0 ? 5 : 3));
            card.setLayoutParams(margins);
            frame = new FrameLayout(context);
            frame.setBackground(Ui.shape(context, Color.WHITE, 0, 12));
            initials = Ui.text(context, "TV", 18, Ui.BG, true);
            initials.setGravity(Gravity.CENTER);
            // The initials sit beneath the logo, so they show wherever the logo draws nothing.
            frame.addView(initials, new FrameLayout.LayoutParams(-1, -1));
            logo = new ImageView(context);
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Ui.pad(logo, 6, 6, 6, 6);
            frame.addView(logo, new FrameLayout.LayoutParams(-1, -1));
            title = Ui.text(context, "", tv ? 17 : 14, Ui.TEXT, true);
            Ui.ellipsize(title, 2);
            category = Ui.text(context, "", 10, Ui.MUTED, false);
            Ui.ellipsize(category, 1);
            program = Ui.text(context, "", tv ? 13 : 11, Ui.MUTED, false);
            Ui.ellipsize(program, 1);
            time = Ui.text(context, "", 10, Ui.MUTED, false);
            // The star is attached only in modes 0 and 1; schedule rows have none.
            star = Ui.bareIcon(context, "star", "Add to favourites");
            progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            progress.setMax(100);
            progress.setProgressTintList(ColorStateList.valueOf(Ui.ACCENT));
            progress.setProgressBackgroundTintList(ColorStateList.valueOf(Ui.BORDER));
            if (mode == 2) {
                Ui.pad(card, 0, 0, 0, 0);
                LinearLayout identity = Ui.row(context);
                Ui.pad(identity, 10, 8, 8, 8);
                identity.addView(frame, Ui.lp(context, tv ? 36 : 28, tv ? 36 : 28));
                Ui.pad(title, 8, 0, 0, 0);
                title.setTextSize(tv ? 13 : 11);
                identity.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                card.addView(identity, Ui.lp(context, tv ? 200 : 112, 60));
                // timeline exists only in mode 2 and artwork only in mode 0, and bind null-checks
                // both.
                timeline = new GuideTimeline(context, tv);
                card.addView(timeline, new LinearLayout.LayoutParams(0, Ui.dp(context, 60), 1));
            } else if (mode == 1) {
                Ui.pad(card, 12, 12, 6, 12);
                card.setMinimumHeight(Ui.dp(context, 88));
                card.addView(frame, Ui.lp(context, 52, 52));
                LinearLayout text = Ui.column(context);
                Ui.pad(text, 14, 0, 8, 0);
                text.addView(title);
                Ui.gap(text, 5);
                text.addView(program);
                Ui.gap(text, 6);
                text.addView(time);
                Ui.gap(text, 7);
                progress.setLayoutParams(Ui.lp(context, ViewGroup.LayoutParams.MATCH_PARENT, 2));
                text.addView(progress);
                card.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                card.addView(star, Ui.lp(context, 44, 44));
            } else {
                artwork = new FrameLayout(context);
                artwork.setClipToOutline(true);
                FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(Ui.dp(context, tv ? 76 : 62), Ui.dp(context, tv ? 76 : 62), Gravity.CENTER);
                artwork.addView(frame, frameParams);
                live = Ui.text(context, "LIVE", 8, Ui.TEXT, true);
                live.setGravity(Gravity.CENTER);
                live.setBackground(Ui.shape(context, 0x60000000, 0, 6));
                FrameLayout.LayoutParams liveParams = new FrameLayout.LayoutParams(Ui.dp(context, 34), Ui.dp(context, 18), Gravity.TOP | Gravity.START);
                liveParams.setMargins(Ui.dp(context, 10), Ui.dp(context, 10), 0, 0);
                artwork.addView(live, liveParams);
                FrameLayout.LayoutParams starParams = new FrameLayout.LayoutParams(Ui.dp(context, 40), Ui.dp(context, 40), Gravity.TOP | Gravity.END);
                artwork.addView(star, starParams);
                card.addView(artwork, Ui.lp(context, ViewGroup.LayoutParams.MATCH_PARENT, tv ? 116 : 102));
                LinearLayout text = Ui.column(context);
                Ui.pad(text, 12, 10, 12, 12);
                text.addView(title);
                Ui.gap(text, 6);
                text.addView(program);
                Ui.gap(text, 7);
                text.addView(time);
                Ui.gap(text, 7);
                progress.setLayoutParams(Ui.lp(context, ViewGroup.LayoutParams.MATCH_PARENT, 2));
                text.addView(progress);
                card.addView(text, Ui.lp(context, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                card.setClipToOutline(true);
            }
            // This listener is set once per holder, so it reads boundChannel rather than a
            // captured channel. Before the first bind, focus only animates the card.
            card.setOnFocusChangeListener((view, focused) -> {
                if (focused && boundChannel != null)
                    actions.preview(boundChannel);
                card.setElevation(focused ? Ui.dp(context, 5) : 0);
                card.animate().scaleX(focused ? 1.02f : 1).scaleY(focused ? 1.02f : 1).setDuration(140L).start();
            });
        }

        void bind(Channel channel, int position) {
            boundChannel = channel;
            title.setText(channel.name);
            category.setText(channel.group);
            // An empty name shows "TV" in place of a first letter.
            initials.setText(channel.name.isEmpty() ? "TV" : channel.name.substring(0, 1));
            ChannelLogo.bind(logo, channel.logo);
            boolean favorite = state.favorite(channel.id);
            star.setImageDrawable(new Ui.Symbol(favorite ? "star-fill" : "star", favorite ? Ui.ACCENT : Ui.TEXT));
            star.setContentDescription((favorite ? "Remove " : "Add ") + channel.name + (favorite ? " from favourites" : " to favourites"));
            star.setOnClickListener(view -> actions.favorite(channel));
            boolean active = channel.id.equals(selectedId);
            // A row also counts as active when selectedId is the id of any channel that
            // ChannelLibrary.sources returns for it.
            if (!active && !selectedId.isEmpty()) {
                for (Channel source : ChannelLibrary.sources(channel.id)) {
                    if (source.id.equals(selectedId)) {
                        active = true;
                        break;
                    }
                }
            }
            // The active highlight takes precedence. Otherwise schedule rows stay plain, and other
            // modes get a card tinted by group.
            card.setBackground(active ? Ui.interactive(card.getContext(), true) : mode == 2 ? Ui.quiet(card.getContext(), false) : Ui.card(card.getContext(), channel.group));
            if (artwork != null)
                artwork.setBackground(Ui.shape(card.getContext(), Ui.tint(channel.group), 0, 18));
            GuideData.Entry entry = guide == null ? null : guide.entries.get(channel.id);
            // Programme details need a guide with status "ready", an entry for this id and a
            // current programme. Otherwise the row shows the group and "Live channel", and the bar
            // is hidden.
            boolean ready = guide != null && guide.status.equals("ready") && entry != null && entry.now != null;
            program.setText(ready ? entry.now.title : channel.group);
            time.setText(ready ? GuideData.time(entry.now.start) + " – " + GuideData.time(entry.now.stop) : "Live channel");
            time.setVisibility(mode == 2 ? View.GONE : View.VISIBLE);
            progress.setVisibility(ready ? View.VISIBLE : View.GONE);
            if (ready)
                progress.setProgress(entry.now.progress());
            if (timeline != null) {
                // guideStart and guideEnd are not part of the diff, so changing them alone does
                // not rebind rows.
                timeline.bind(entry, guideStart, guideEnd, () -> actions.details(channel));
                timeline.setContentDescription(channel.name + ", programme schedule");
                timeline.setOnFocusChangeListener((view, focused) -> {
                    if (focused)
                        actions.preview(channel);
                });
            }
            card.setContentDescription(channel.name + ", " + channel.group + (ready ? ", now " + entry.now.title : ""));
            // In schedule mode a click opens details; elsewhere it plays the channel. A long click
            // always opens details and consumes the event.
            card.setOnClickListener(view -> {
                if (mode == 2)
                    actions.details(channel);
                else
                    actions.play(channel);
            });
            card.setOnLongClickListener(view -> {
                actions.details(channel);
                return true;
            });
        }
    }
}
