package com.zalvanex.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.DrmInitData;
import androidx.media3.common.ParserException;
import androidx.media3.exoplayer.dash.manifest.DashManifest;
import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist;
import androidx.media3.exoplayer.hls.playlist.HlsMultivariantPlaylist;
import androidx.media3.extractor.mp4.PsshAtomUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The guide reply's reading, and the HLS and DASH parsers that PlayerActivity gives Media3. */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {
    static final Uri URI = Uri.parse("https://media.example.com/live/master.m3u8");

    @Test public void theGuideReadsNowNextAndProgrammesAndLeavesMissingPartsEmpty() throws Exception {
        long now = System.currentTimeMillis();
        String started = Instant.ofEpochMilli(now - 600_000).toString(), ends = Instant.ofEpochMilli(now + 600_000).toString();
        GuideData guide = new GuideData(new JSONObject().put("status", "ready").put("channels", new JSONObject()
                .put("a", new JSONObject().put("now", new JSONObject().put("title", "News").put("start", started).put("stop", ends))
                        .put("programs", new org.json.JSONArray().put(new JSONObject().put("title", "Old").put("start", "2020-01-01T00:00:00Z").put("stop", "2020-01-01T01:00:00Z"))))
                .put("b", new JSONObject())));
        GuideData.Entry entry = guide.entries.get("a");
        assertEquals("News", entry.now.title);
        assertEquals("", entry.now.description);
        assertEquals(50, entry.now.progress());
        assertNull(entry.next);
        assertEquals(100, entry.programs.get(0).progress());
        assertEquals(now - 600_000, GuideData.instant(started));
        assertTrue(guide.entries.get("b").programs.isEmpty());
        assertEquals(0, GuideData.instant("soon"));
        assertEquals("", GuideData.time("soon"));
        GuideData empty = new GuideData(new JSONObject());
        assertEquals("unavailable", empty.status);
        assertTrue(empty.entries.isEmpty());
    }

    static Object hls(String playlist) throws Exception {
        return new CompatibleHls().createPlaylistParser().parse(URI, new ByteArrayInputStream(playlist.getBytes(StandardCharsets.UTF_8)));
    }

    @Test public void hlsWithoutItsHeaderOrAVariantsBandwidthStillParses() throws Exception {
        HlsMediaPlaylist media = (HlsMediaPlaylist) hls("\n#EXT-X-TARGETDURATION:2\n#EXTINF:2.0,\nsegment1.ts\n#EXTINF:2.0,\nsegment2.ts\n");
        assertEquals(2, media.segments.size());
        HlsMultivariantPlaylist variants = (HlsMultivariantPlaylist) hls("#EXTM3U\n#EXT-X-STREAM-INF:RESOLUTION=640x360\nhigh.m3u8\n"
                + "#EXT-X-STREAM-INF:AVERAGE-BANDWIDTH=1000,RESOLUTION=320x180\nlow.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=500000\nother.m3u8\n");
        assertEquals(3, variants.variants.size());
        assertEquals(500000, variants.variants.get(2).format.bitrate);
        assertThrows(ParserException.class, () -> hls("<html><body>Not found</body></html>"));
    }

    static DashManifest dash(JSONObject clearKeys, String protection) throws Exception {
        String mpd = "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" xmlns:cenc=\"urn:mpeg:cenc:2013\" type=\"static\" mediaPresentationDuration=\"PT4S\">"
                + "<Period><AdaptationSet mimeType=\"video/mp4\">" + protection
                + "<Representation id=\"v\" codecs=\"avc1.42c01e\" bandwidth=\"500000\" width=\"640\" height=\"360\">"
                + "<SegmentTemplate timescale=\"1000\" duration=\"2000\" media=\"c-$Number$.m4s\" initialization=\"i.m4s\"/></Representation></AdaptationSet></Period></MPD>";
        return new ClearKeyManifest(clearKeys).parse(Uri.parse("https://media.example.com/a.mpd"), new ByteArrayInputStream(mpd.getBytes(StandardCharsets.UTF_8)));
    }

    static DrmInitData drm(DashManifest manifest) { return manifest.getPeriod(0).adaptationSets.get(0).representations.get(0).format.drmInitData; }

    static final String WIDEVINE = "<ContentProtection schemeIdUri=\"urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\"/>";
    static final String CENC = "<ContentProtection schemeIdUri=\"urn:mpeg:dash:mp4protection:2011\" value=\"cenc\" cenc:default_KID=\"01234567-89ab-cdef-0123-456789abcdef\"/>";

    @Test public void protectedDashAsksForClearKeyWithTheContentsKeyIds() throws Exception {
        DrmInitData keyed = drm(dash(new JSONObject().put("00112233445566778899aabbccddeeff", "ffeeddccbbaa99887766554433221100"), WIDEVINE));
        assertEquals(1, keyed.schemeDataCount);
        assertEquals(C.CLEARKEY_UUID, keyed.get(0).uuid);
        assertArrayEquals(new UUID[]{UUID.fromString("00112233-4455-6677-8899-aabbccddeeff")}, PsshAtomUtil.parsePsshAtom(keyed.get(0).data).keyIds);

        DrmInitData fromManifest = drm(dash(null, CENC + WIDEVINE));
        assertEquals(2, fromManifest.schemeDataCount);
        for (int i = 0; i < 2; i++) {
            assertEquals(C.CLEARKEY_UUID, fromManifest.get(i).uuid);
            assertArrayEquals(new UUID[]{UUID.fromString("01234567-89ab-cdef-0123-456789abcdef")}, PsshAtomUtil.parsePsshAtom(fromManifest.get(i).data).keyIds);
        }
        assertEquals("cenc", fromManifest.schemeType);

        DrmInitData unknown = drm(dash(null, WIDEVINE));
        assertTrue(unknown == null || unknown.schemeDataCount == 0);
    }
}
