/*
 * Turns the video tracks in a media3 Tracks snapshot into labelled choices, maps a chosen entry to
 * TrackSelectionParameters, and finds which entry the current parameters select. Index 0 is always
 * an automatic entry with no override or format; the remaining entries are supported tracks, best
 * first. badge sums up the forced height and the playing height for display.
 */
package com.zalvanex.player;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** Converts raw player video tracks into user-facing quality choices. */
final class VideoQuality {
    /**
     * override pins one track of its group; override and format are both null for the automatic
     * entry.
     */
    static final class Choice {
        final String label;
        final TrackSelectionOverride override;
        final Format format;
        Choice(String label, TrackSelectionOverride override, Format format) { this.label = label; this.override = override; this.format = format; }
    }

    static List<Choice> choices(Tracks tracks, int policyMaxHeight) {
        List<Choice> out = new ArrayList<>();
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != C.TRACK_TYPE_VIDEO) continue;
            // Unsupported tracks are skipped, so they can't be picked.
            for (int i = 0; i < group.length; i++) if (group.isTrackSupported(i)) {
                Format f = group.getTrackFormat(i);
                out.add(new Choice(label(f), new TrackSelectionOverride(group.getMediaTrackGroup(), i), f));
            }
        }
        // reversed() applies to the whole chain, so height, then frame rate, then bitrate all sort
        // descending; a missing value (Format.NO_VALUE, -1) sorts below any real one.
        out.sort(Comparator
            .<Choice>comparingInt(c -> c.format.height)
            .thenComparingDouble(c -> c.format.frameRate)
            .thenComparingInt(c -> c.format.bitrate)
            .reversed());
        // Inserted after sorting so the automatic choice stays at index 0; a cap of 720 gives
        // "Auto · up to 720p".
        out.add(0, new Choice(policyMaxHeight > 0
            ? "Auto · up to " + policyMaxHeight + "p"
            : "Auto · adapt to connection", null, null));
        return out;
    }

    static int selected(List<Choice> choices, TrackSelectionParameters params) {
        // Starts at 1 to skip the automatic entry, whose override is null; returns 0 when no
        // listed track matches an active override.
        for (int i = 1; i < choices.size(); i++) {
            TrackSelectionOverride active = params.overrides.get(choices.get(i).override.mediaTrackGroup);
            if (choices.get(i).override.equals(active)) return i;
        }
        return 0;
    }

    static TrackSelectionParameters parameters(TrackSelectionParameters current,
                                               Choice choice, int policyMaxHeight) {
        // Clears every earlier video restriction first, so switching between a pinned track and
        // Auto leaves no leftover override or size limit.
        TrackSelectionParameters.Builder b = current.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
            .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, false)
            .clearVideoSizeConstraints()
            .clearViewportSizeConstraints();
        if (choice.override != null) return b.setOverrideForType(choice.override).build();
        // Auto with a cap limits only the height; the width is left unbounded.
        if (policyMaxHeight > 0) b.setMaxVideoSize(Integer.MAX_VALUE, policyMaxHeight);
        return b.build();
    }

    /**
     * For example, height 1080, 30 fps, H.264 and 4,500,000 bps give "1080p · 30 fps · H.264 · 4.5
     * Mbps"; parts with unknown values are left out.
     */
    static String label(Format f) {
        String base = (f.height > 0 ? f.height + "p" : "Video");
        if (f.frameRate > 0) base += " · " + String.format(Locale.ROOT, "%.0f fps", f.frameRate);
        String codec = codec(f.sampleMimeType);
        if (!codec.isEmpty()) base += " · " + codec;
        if (f.bitrate > 0) base += " · " + String.format(Locale.ROOT, "%.1f Mbps", f.bitrate / 1_000_000f);
        return base;
    }

    /**
     * Unlisted MIME types give an empty string, which label leaves out.
     */
    static String codec(String mime) {
        return MimeTypes.VIDEO_H264.equals(mime) ? "H.264" :
            MimeTypes.VIDEO_H265.equals(mime) ? "HEVC" : MimeTypes.VIDEO_VP9.equals(mime) ? "VP9" :
            MimeTypes.VIDEO_AV1.equals(mime) ? "AV1" : "";
    }

    static String badge(TrackSelectionParameters params, Format playing) {
        Format forced = null;
        // The first video override that names exactly one track counts as the forced choice.
        for (TrackSelectionOverride o : params.overrides.values())
            if (o.getType() == C.TRACK_TYPE_VIDEO && o.trackIndices.size() == 1) {
                forced = o.mediaTrackGroup.getFormat(o.trackIndices.get(0));
                break;
            }
        String playingLabel = playing != null && playing.height > 0
            ? playing.height + "p" : "Connecting";
        if (forced == null) return "Auto · " + playingLabel;
        // A forced 1080p track while 720p plays gives "1080p · playing 720p"; when the heights
        // match, only "1080p" is returned.
        if (forced.height > 0 && (playing == null || playing.height != forced.height))
            return forced.height + "p · playing " + playingLabel;
        return playingLabel;
    }
}
