/*
 * Shows single-choice dialogs for picking the video, audio or subtitle track on an ExoPlayer.
 * Audio and subtitle choices are built from the player's current track groups, with a leading Auto
 * or Off entry. Picking one rewrites the player's track selection parameters for that type. Video
 * is handed to showVideo, which gets its choices and parameters from VideoQuality under the height
 * cap read from ViewingState.
 */
package com.zalvanex.player;

import android.app.Activity;
import android.app.AlertDialog;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class TrackControls {
    static void show(Activity activity, ExoPlayer player, int type) {
        if (player == null) return;
        if (type == C.TRACK_TYPE_VIDEO) { showVideo(activity, player); return; }
        // labels and overrides are parallel lists: position 0 is the Auto/Off entry with a null
        // override, so a dialog index maps straight to its override.
        List<String> labels = new ArrayList<>();
        List<TrackSelectionOverride> overrides = new ArrayList<>();
        labels.add(type == C.TRACK_TYPE_TEXT ? "Off" : "Auto");
        overrides.add(null);
        // Stays 0 when no listed track is selected; if several are selected, the last one wins.
        int selected = 0;
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != type) continue;
            for (int index = 0; index < group.length; index++) {
                // Unsupported tracks are left out, so none can be forced through an override.
                if (!group.isTrackSupported(index)) continue;
                labels.add(label(group.getTrackFormat(index), type));
                overrides.add(new TrackSelectionOverride(group.getMediaTrackGroup(), index));
                if (group.isTrackSelected(index)) selected = labels.size() - 1;
            }
        }
        // Only the default entry was added, so no tracks of this type are known yet; subtitles
        // still get the dialog so they can be switched off.
        if (labels.size() == 1 && type != C.TRACK_TYPE_TEXT) {
            new AlertDialog.Builder(activity).setTitle(type == C.TRACK_TYPE_VIDEO ? "Quality" : "Audio")
                    .setMessage("Tracks appear after this channel starts playing.").setPositiveButton("Close", null).show();
            return;
        }
        String title = type == C.TRACK_TYPE_VIDEO ? "Video quality" : type == C.TRACK_TYPE_AUDIO ? "Audio language" : "Subtitles";
        new AlertDialog.Builder(activity).setTitle(title)
                .setSingleChoiceItems(labels.toArray(new String[0]), selected, (dialog, which) -> {
                    // Clearing this type's overrides first makes Auto or Off drop any earlier
                    // pick; the type is disabled only when subtitles are set to Off, and
                    // re-enabled for any other choice.
                    TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters().buildUpon()
                            .clearOverridesOfType(type).setTrackTypeDisabled(type, type == C.TRACK_TYPE_TEXT && which == 0);
                    if (overrides.get(which) != null) builder.setOverrideForType(overrides.get(which));
                    player.setTrackSelectionParameters(builder.build());
                    dialog.dismiss();
                })
                .setNegativeButton("Close", null).show();
    }

    static void showVideo(Activity activity, ExoPlayer player) {
        // The same cap is used to build the choices and the new parameters, so both apply one
        // limit.
        int cap = new ViewingState(activity).maxHeight();
        List<VideoQuality.Choice> choices = VideoQuality.choices(player.getCurrentTracks(), cap);
        // A lone choice is taken to mean no resolutions are known yet.
        if (choices.size() == 1) {
            new AlertDialog.Builder(activity).setTitle("Video quality")
                    .setMessage("Available resolutions appear after playback starts.").setPositiveButton("Close", null).show();
            return;
        }
        String[] labels = new String[choices.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = choices.get(i).label;
        new AlertDialog.Builder(activity).setTitle("Video quality")
                .setSingleChoiceItems(labels, VideoQuality.selected(choices, player.getTrackSelectionParameters()), (dialog, which) -> {
                    // Starts from the player's parameters at click time, not those read when the
                    // dialog opened.
                    player.setTrackSelectionParameters(VideoQuality.parameters(player.getTrackSelectionParameters(), choices.get(which), cap));
                    dialog.dismiss();
                })
                .setNegativeButton("Close", null).show();
    }

    /**
     * Example: a video track with height 1080 and bitrate 4500000 gives "1080p · 4.5 Mbps". For
     * other types, a non-blank format label wins over the language name. A missing or "und"
     * language shows as Default, e.g. "Default · 2 channels".
     */
    static String label(Format format, int type) {
        if (type == C.TRACK_TYPE_VIDEO) {
            return (format.height > 0 ? format.height + "p" : "Video")
                    + (format.bitrate > 0 ? " · " + String.format(Locale.ROOT, "%.1f Mbps", format.bitrate / 1_000_000f) : "");
        }
        String language = format.language == null || format.language.equals("und") ? "Default" : Locale.forLanguageTag(format.language).getDisplayLanguage();
        if (format.label != null && !format.label.isBlank()) return format.label;
        return language + (format.channelCount > 0 ? " · " + format.channelCount + " channels" : "");
    }
}
