package com.zalvanex.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The catalogue last loaded, shared by every screen. Entries with the same name are one channel,
 * and each of them is one of its sources.
 */
final class ChannelLibrary {
    private static List<Channel> catalogue = Collections.emptyList();

    private ChannelLibrary() {}

    static synchronized void update(List<Channel> channels) { catalogue = Collections.unmodifiableList(new ArrayList<>(channels)); }

    static synchronized List<Channel> all() { return catalogue; }

    static void clear() { update(Collections.emptyList()); }

    /** The name, trimmed and in lower case, so "News 24" and "news 24 " are sources of one channel. */
    static String identity(Channel channel) { return channel.name.trim().toLowerCase(Locale.ROOT); }

    /** One entry per identity, in the list's order; the first entry stands for the rest. */
    static List<Channel> distinct(List<Channel> channels) {
        List<Channel> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Channel channel : channels) if (seen.add(identity(channel))) result.add(channel);
        return result;
    }

    /** Every entry of the catalogue with the identity of the entry with this id, itself included. */
    static List<Channel> sources(String id) {
        List<Channel> all = all(), result = new ArrayList<>();
        String identity = null;
        for (Channel channel : all) if (channel.id.equals(id)) { identity = identity(channel); break; }
        if (identity == null) return result;
        for (Channel channel : all) if (identity(channel).equals(identity)) result.add(channel);
        return result;
    }

    /** The place of this id among its channel's sources, counted from 1. */
    static int sourceNumber(String id) {
        List<Channel> sources = sources(id);
        for (int index = 0; index < sources.size(); index++) if (sources.get(index).id.equals(id)) return index + 1;
        return 1;
    }

    /** The next (1) or previous (-1) channel of the distinct catalogue, wrapping round. */
    static Channel adjacent(String id, int direction) {
        List<Channel> sources = sources(id), channels = distinct(all());
        if (sources.isEmpty()) return null;
        String identity = identity(sources.get(0));
        for (int index = 0; index < channels.size(); index++)
            if (identity(channels.get(index)).equals(identity))
                return channels.get(Math.floorMod(index + direction, channels.size()));
        return null;
    }
}
