package com.zalvanex.player;

import androidx.annotation.Nullable;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParser;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParserFactory;
import androidx.media3.exoplayer.upstream.ParsingLoadable;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Media3's HLS parser with two formalities that live-TV feeds often skip filled in before it reads
 * the playlist: the #EXTM3U header of a playlist whose first line is already an HLS tag, and the
 * BANDWIDTH of a variant. Anything else, and a playlist that is not HLS at all, is left to Media3's
 * parser, which refuses it as before.
 */
final class CompatibleHls implements HlsPlaylistParserFactory {
    @Override public ParsingLoadable.Parser<HlsPlaylist> createPlaylistParser() {
        return lenient(new HlsPlaylistParser());
    }

    @Override public ParsingLoadable.Parser<HlsPlaylist> createPlaylistParser(
            HlsMultivariantPlaylist multivariantPlaylist, @Nullable HlsMediaPlaylist previousMediaPlaylist) {
        return lenient(new HlsPlaylistParser(multivariantPlaylist, previousMediaPlaylist));
    }

    static ParsingLoadable.Parser<HlsPlaylist> lenient(HlsPlaylistParser parser) {
        return (uri, input) -> parser.parse(uri, new ByteArrayInputStream(
                complete(new String(Util.toByteArray(input), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8)));
    }

    static String complete(String playlist) {
        String text = playlist.startsWith("\uFEFF") ? playlist.substring(1) : playlist;
        String start = text.stripLeading();
        if (start.startsWith("#EXT") && !start.startsWith("#EXTM3U")) text = "#EXTM3U\n" + text;
        return text.replaceAll("(?m)^#EXT-X-STREAM-INF:(?!(.*[^-])?BANDWIDTH=)", "#EXT-X-STREAM-INF:BANDWIDTH=0,");
    }
}
