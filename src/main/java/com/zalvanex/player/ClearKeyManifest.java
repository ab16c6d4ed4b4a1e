package com.zalvanex.player;

import android.util.Pair;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.DrmInitData;
import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.dash.manifest.DashManifestParser;
import androidx.media3.extractor.mp4.PsshAtomUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A DASH manifest parser whose protected content asks for ClearKey, the only DRM that
 * PlayerActivity sets up. A ContentProtection that names another system, or only CENC with a
 * default_KID, yields ClearKey scheme data for the content's key ids: the ids of the channel's
 * ClearKey keys when it has them, else the manifest's default_KID.
 */
final class ClearKeyManifest extends DashManifestParser {
    @Nullable final UUID[] keyIds;
    @Nullable UUID[] defaultKeyIds;

    ClearKeyManifest(@Nullable JSONObject clearKeys) {
        if (clearKeys == null || clearKeys.length() == 0) { keyIds = null; return; }
        List<UUID> ids = new ArrayList<>();
        for (Iterator<String> names = clearKeys.keys(); names.hasNext(); ) ids.add(uuid(names.next()));
        keyIds = ids.toArray(new UUID[0]);
    }

    /** A 32-digit hex key id as a UUID. */
    static UUID uuid(String hex) {
        return new UUID(Long.parseUnsignedLong(hex.substring(0, 16), 16), Long.parseUnsignedLong(hex.substring(16, 32), 16));
    }

    @Override protected Pair<String, DrmInitData.SchemeData> parseContentProtection(XmlPullParser xpp)
            throws XmlPullParserException, IOException {
        Pair<String, DrmInitData.SchemeData> parsed = super.parseContentProtection(xpp);
        if (parsed.second != null && C.CLEARKEY_UUID.equals(parsed.second.uuid)) return parsed;
        // Media3 reads CENC's default_KID into a common 'pssh' box; its key ids stand for the
        // content's from then on.
        if (parsed.second != null && C.COMMON_PSSH_UUID.equals(parsed.second.uuid) && parsed.second.data != null) {
            PsshAtomUtil.PsshAtom atom = PsshAtomUtil.parsePsshAtom(parsed.second.data);
            if (atom != null && atom.keyIds != null) defaultKeyIds = atom.keyIds;
        }
        UUID[] ids = keyIds != null ? keyIds : defaultKeyIds;
        if (ids == null) return Pair.create(parsed.first, null);
        return Pair.create(parsed.first, new DrmInitData.SchemeData(C.CLEARKEY_UUID, MimeTypes.VIDEO_MP4,
                PsshAtomUtil.buildPsshAtom(C.CLEARKEY_UUID, ids, null)));
    }
}
