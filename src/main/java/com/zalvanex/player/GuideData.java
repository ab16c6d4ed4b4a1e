package com.zalvanex.player;

import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The service's guide reply, for all channels or for one:
 * {"status": "ready", "channels": {"ID": {"now": P, "next": P, "programs": [P, …]}}}, where a
 * programme P is {"title", "start", "stop", "description"} with ISO-8601 times. A missing part is
 * left empty.
 */
final class GuideData {
    final String status;
    final Map<String, Entry> entries;

    GuideData(JSONObject json) {
        status = json.optString("status", "unavailable");
        Map<String, Entry> read = new HashMap<>();
        JSONObject channels = json.optJSONObject("channels");
        if (channels != null) for (Iterator<String> ids = channels.keys(); ids.hasNext(); ) {
            String id = ids.next();
            JSONObject entry = channels.optJSONObject(id);
            if (entry != null) read.put(id, new Entry(entry));
        }
        entries = Collections.unmodifiableMap(read);
    }

    static final class Entry {
        final Program now, next;
        final List<Program> programs;

        Entry(JSONObject json) {
            now = Program.from(json.optJSONObject("now"));
            next = Program.from(json.optJSONObject("next"));
            List<Program> list = new ArrayList<>();
            JSONArray array = json.optJSONArray("programs");
            if (array != null) for (int index = 0; index < array.length(); index++) {
                Program program = Program.from(array.optJSONObject(index));
                if (program != null) list.add(program);
            }
            programs = Collections.unmodifiableList(list);
        }
    }

    static final class Program {
        final String title, start, stop, description;

        Program(JSONObject json) {
            title = json.optString("title");
            start = json.optString("start");
            stop = json.optString("stop");
            description = json.optString("description");
        }

        static Program from(JSONObject json) { return json == null ? null : new Program(json); }

        /** How much of the programme has run now, from 0 to 100. */
        int progress() {
            long begin = instant(start), end = instant(stop), now = System.currentTimeMillis();
            if (end <= begin) return 0;
            return (int) Math.max(0, Math.min(100, (now - begin) * 100 / (end - begin)));
        }
    }

    /** Epoch milliseconds of an ISO-8601 time, or 0 when it cannot be read. */
    static long instant(String text) {
        try {
            return OffsetDateTime.parse(text).toInstant().toEpochMilli();
        } catch (Exception unreadable) {
            return 0;
        }
    }

    /** The local clock time shown on the screens, or "" when the time cannot be read. */
    static String time(String text) {
        long value = instant(text);
        return value == 0 ? "" : clock(value);
    }

    /** The local clock time of epoch milliseconds, as the screens show it. */
    static String clock(long time) { return new SimpleDateFormat("h:mm a", Locale.getDefault()).format(new Date(time)); }
}
