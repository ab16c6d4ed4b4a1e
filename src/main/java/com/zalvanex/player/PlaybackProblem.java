/*
 * Turns a playback failure into a sentence for the user. It first walks the whole cause chain, and
 * the first source HTTP error, timeout, unreachable host or TLS failure found decides the message.
 * Only if none matches does it check the error code of a top-level PlaybackException by range.
 * Anything else gets a generic retry message.
 */
package com.zalvanex.player;

import androidx.media3.common.PlaybackException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

final class PlaybackProblem {
    static String describe(Throwable error) {
        // Example: a PlaybackException whose cause chain holds SourceHttpException(403, "segment")
        // yields "The CDN refused the channel segment (HTTP 403)." plus the retry note.
        for (Throwable item = error; item != null; item = item.getCause()) {
            if (item instanceof NativeSource.SourceHttpException) {
                int status = ((NativeSource.SourceHttpException) item).status;
                String stage = ((NativeSource.SourceHttpException) item).stage;
                return "The CDN refused the channel " + stage + " (HTTP " + status + "). Retry reloads this channel’s current saved access.";
            }
            if (item instanceof SocketTimeoutException) return "The source took too long to respond. Retry this channel.";
            if (item instanceof UnknownHostException || item instanceof ConnectException) return "The source could not be reached. Check your connection and retry.";
            if (item instanceof SSLException) return "The source's secure connection could not be verified.";
        }
        // Only the outer error's code is checked, by thousands: for example 4001 falls in the
        // 4000s range and gets the format message, and codes below 3000 fall through to the
        // generic text.
        if (error instanceof PlaybackException) {
            int code = ((PlaybackException) error).errorCode;
            if (code >= 6000 && code < 7000) return "ClearKey playback could not start on this device. The channel keeps its own keys; no other DRM or source is selected.";
            if (code >= 4000 && code < 5000) return "This device could not decode the channel's video or audio format. Try an available lower quality.";
            if (code >= 3000 && code < 4000) return "The source did not return a readable HLS or DASH stream.";
        }
        return "This channel could not start. Retry keeps the same source and its saved headers.";
    }
}
