/*
 * Stores viewing settings, favourites and a recent-items list in one private preferences file
 * named "viewing". Each getter reads with a default and each setter writes through apply(), so
 * callers aren't blocked on disk. Favourites are a string set, and the recent list is a JSON array
 * of IDs with the newest first.
 */
package com.zalvanex.player;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

/** Local playback preferences and viewing history. */
final class ViewingState {
    final SharedPreferences preferences;
    ViewingState(Context c) { preferences = c.getSharedPreferences("viewing", Context.MODE_PRIVATE); }

    /**
     * Returns a copy because Android forbids changing the set that getStringSet returns; toggle
     * edits this copy and writes it back.
     */
    Set<String> favorites() { return new HashSet<>(preferences.getStringSet("favorites", Collections.emptySet())); }
    boolean favorite(String id) { return favorites().contains(id); }
    /**
     * add returns false when the ID is already present, which leads to its removal; the result is
     * the new favourite state.
     */
    boolean toggle(String id) {
        Set<String> s = favorites(); boolean on = s.add(id); if (!on) s.remove(id);
        preferences.edit().putStringSet("favorites", s).apply(); return on;
    }

    /**
     * A missing or unreadable value yields an empty list, and entries that aren't strings are
     * skipped.
     */
    List<String> recent() {
        List<String> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(preferences.getString("recent", "[]"));
            for (int i = 0; i < a.length(); i++) if (a.get(i) instanceof String) out.add(a.getString(i));
        } catch (Exception ignored) {}
        return out;
    }
    /**
     * Moves the ID to the front without duplicating it and keeps at most 40 entries, dropping the
     * oldest.
     */
    void watched(String id) {
        List<String> r = recent(); r.remove(id); r.add(0, id);
        if (r.size() > 40) r = r.subList(0, 40);
        preferences.edit().putString("recent", new JSONArray(r).toString()).apply();
    }

    boolean listLayout() { return preferences.getBoolean("listLayout", false); }
    void listLayout(boolean v) { preferences.edit().putBoolean("listLayout", v).apply(); }
    String sort() { return preferences.getString("sort", "Default"); }
    void sort(String v) { preferences.edit().putString("sort", v).apply(); }

    /** Source choices are remembered independently for each channel. */
    String preferredSource(String identity) {
        // An empty string means no source has been chosen for this identity.
        return preferences.getString("source:" + identity, "");
    }
    void preferredSource(String identity, String sourceId) {
        preferences.edit().putString("source:" + identity, sourceId).apply();
    }

    /**
     * A saved value outside the four known sections is replaced by "Live"; with nothing saved, the
     * result is "Guide" when preferGuide is set and "Home" otherwise.
     */
    String startSection(boolean preferGuide) {
        String fallback = preferGuide ? "Guide" : "Home";
        String saved = preferences.getString("startSection", fallback);
        return Arrays.asList("Home", "Live", "Favourites", "Guide").contains(saved) ? saved : "Live";
    }
    void startSection(String v) { preferences.edit().putString("startSection", v).apply(); }

    String audioLanguage() { return preferences.getString("audioLanguage", ""); }
    void audioLanguage(String v) { preferences.edit().putString("audioLanguage", v).apply(); }
    /**
     * Defaults to 0; VideoQuality treats a policy height of 0 or less as no cap.
     */
    int maxHeight() { return preferences.getInt("maxHeight", 0); }
    void maxHeight(int v) { preferences.edit().putInt("maxHeight", v).apply(); }
    String bufferMode() { return preferences.getString("bufferMode", "Balanced"); }
    void bufferMode(String v) { preferences.edit().putString("bufferMode", v).apply(); }
    boolean autoSwitch() { return preferences.getBoolean("autoSwitch", true); }
    void autoSwitch(boolean v) { preferences.edit().putBoolean("autoSwitch", v).apply(); }
    boolean subtitles() { return preferences.getBoolean("subtitles", false); }
    void subtitles(boolean v) { preferences.edit().putBoolean("subtitles", v).apply(); }
    boolean keepAwake() { return preferences.getBoolean("keepAwake", true); }
    void keepAwake(boolean v) { preferences.edit().putBoolean("keepAwake", v).apply(); }
    /**
     * clearRecent removes only the history, while clear wipes every key in this file, favourites
     * and settings included.
     */
    void clearRecent() { preferences.edit().remove("recent").apply(); }
    void clear() { preferences.edit().clear().apply(); }
}
