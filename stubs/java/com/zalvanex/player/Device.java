package com.zalvanex.player;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * Stand-in for the device's parts that Robolectric lacks: an H.264 video decoder and an AAC audio
 * decoder, given through Robolectric's codec shadows. They take the samples that the player feeds
 * them and hand out buffers as a decoder does; what they output is not real picture or sound.
 */
public final class Device {
    private Device() {}

    public static void install() {
        decoder("c2.zalvanex.avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC, true);
        decoder("c2.zalvanex.aac.decoder", MediaFormat.MIMETYPE_AUDIO_AAC, false);
    }

    static void decoder(String name, String mime, boolean video) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format).setIsEncoder(false);
        if (video) {
            MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
            level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
            level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
            capabilities.setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                    .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false).setCapabilities(capabilities.build()).build());
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(512 * 1024, video ? 640 * 360 * 3 / 2 : 16 * 1024,
                (input, output) -> { while (input.hasRemaining() && output.hasRemaining()) output.put(input.get()); }));
    }
}
