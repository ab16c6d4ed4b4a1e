package com.zalvanex.player;

import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.media.AudioTrack;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the device's parts that Robolectric lacks: an H.264 video decoder and an AAC audio
 * decoder, given through Robolectric's codec shadows, and the window system's surfaces behind
 * surface views, and the audio output. The decoders take the samples that the player feeds them
 * and hand out buffers as a decoder does; what they output is not real picture, and the sound is
 * silence, which the audio output plays by the clock.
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
            int[] profiles = {MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline, MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedBaseline,
                    MediaCodecInfo.CodecProfileLevel.AVCProfileMain, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh};
            MediaCodecInfo.CodecProfileLevel[] levels = new MediaCodecInfo.CodecProfileLevel[profiles.length];
            for (int i = 0; i < profiles.length; i++) {
                levels[i] = new MediaCodecInfo.CodecProfileLevel();
                levels[i].profile = profiles[i];
                levels[i].level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
            }
            capabilities.setProfileLevels(levels)
                    .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false).setCapabilities(capabilities.build()).build());
        // Each AAC frame gives 1024 stereo 16-bit samples, here silent.
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(512 * 1024, video ? 640 * 360 * 3 / 2 : 4096, (input, output) -> {
            if (video) while (input.hasRemaining() && output.hasRemaining()) output.put(input.get());
            else { input.position(input.limit()); while (output.hasRemaining()) output.put((byte) 0); }
        }));
    }

    /** Gives every surface view under the view a surface, as the window system does once it is shown. */
    public static void showSurfaces(View view) {
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) showSurfaces(((ViewGroup) view).getChildAt(i));
        if (!(view instanceof SurfaceView)) return;
        ShadowSurfaceView.FakeSurfaceHolder fake = ((ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(view)).getFakeSurfaceHolder();
        Surface surface = new Surface(new SurfaceTexture(false));
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[]{SurfaceHolder.class},
                (proxy, method, arguments) -> method.getName().equals("getSurface") ? surface : method.invoke(fake, arguments));
        for (SurfaceHolder.Callback callback : fake.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, Math.max(1, view.getWidth()), Math.max(1, view.getHeight()));
        }
    }

    /**
     * The device's audio output, as a shadow of AudioTrack registered in robolectric.properties:
     * from play() it plays by the clock at the track's sample rate, stands still while paused, never
     * passes what it was given, goes back to 0 on flush(), and takes no more than its buffer holds
     * ahead of what has played. The clock is Robolectric's, the device's one clock, which Media3
     * follows the output by too (robolectric.properties instruments Media3's SystemClock for it).
     */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        @RealObject AudioTrack track;
        boolean playing, starting;
        long written, played, since;

        /**
         * The frames played by now. After play() the track starts once its buffer is full (the
         * device's start threshold); a track that has played all it was given waits for more.
         */
        synchronized long head() {
            long now = SystemClock.elapsedRealtimeNanos();
            if (!playing || starting && written - played < track.getBufferSizeInFrames()) {
                since = now;
                return played;
            }
            starting = false;
            long reached = played + (now - since) * track.getSampleRate() / 1_000_000_000L;
            if (reached < written) return reached;
            played = written;
            since = now;
            return played;
        }

        @Implementation @Override protected int getPlaybackHeadPosition() { return (int) head(); }

        @Implementation @Override protected void play() {
            super.play();
            synchronized (this) {
                if (!playing) {
                    starting = true;
                    since = SystemClock.elapsedRealtimeNanos();
                }
                playing = true;
            }
        }

        @Implementation protected synchronized void native_pause() {
            played = head();
            playing = false;
        }

        /** A stopped track plays out what it holds. */
        @Implementation protected synchronized void native_stop() { starting = false; }

        @Implementation @Override protected synchronized void flush() {
            super.flush();
            written = played = 0;
            starting = true;
        }

        @Implementation @Override protected synchronized int native_write_native_bytes(ByteBuffer buffer, int position, int size, int format, boolean blocking) {
            int frame = track.getFormat().getFrameSizeInBytes();
            long room = Math.max(0, track.getBufferSizeInFrames() - (written - head()));
            int bytes = (int) Math.min(size / frame, room) * frame;
            int taken = bytes == 0 ? 0 : super.native_write_native_bytes(buffer, position, bytes, format, blocking);
            if (taken > 0) written += taken / frame;
            return taken;
        }
    }
}
