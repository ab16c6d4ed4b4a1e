/*
 * Picks the next untried alternative source for a channel, remembering every id attempted since
 * the last reset.
 */
package com.zalvanex.player;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class SourceFallback {
    private final Set<String> attempted = new HashSet<>();

    void reset(String sourceId) {
        attempted.clear();
        attempted.add(sourceId);
    }

    Channel next(String sourceId) {
        attempted.add(sourceId);
        List<Channel> sources = ChannelLibrary.sources(sourceId);
        // If sourceId is absent from the list, failed stays 0, so the circular scan starts at
        // index 1 and checks index 0 last; null means every source was already attempted.
        int failed = 0;
        for (int i = 0; i < sources.size(); i++) {
            if (sources.get(i).id.equals(sourceId)) {
                failed = i;
            }
        }
        for (int offset = 1; offset <= sources.size(); offset++) {
            Channel candidate = sources.get((failed + offset) % sources.size());
            if (attempted.add(candidate.id)) return candidate;
        }
        return null;
    }
}
