/*
 * Robolectric shadows of MediaDrm, MediaCrypto and MediaCodec that accept only the ClearKey
 * scheme. They keep each session's keys in SESSIONS by session id and decrypt queued samples with
 * AES-CTR before Robolectric's codec takes them.
 */
package com.zalvanex.player;

import android.media.DeniedByServerException;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaCryptoException;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.os.PersistableBundle;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's ClearKey DRM, which Robolectric lacks (its MediaDrm and MediaCrypto do
 * nothing). As shadows of MediaDrm, MediaCrypto and MediaCodec it opens sessions, answers a key
 * request with the key ids in the content's init data (ClearKey's JSON request), takes ClearKey
 * JSON key responses into the session that received them, and decrypts CENC (AES-CTR) samples with
 * the keys of the codec's crypto session before the decoder stand-in takes them; a session's keys
 * are gone once it closes. Registered in robolectric.properties.
 */
public final class ClearKeyDevice {
    static final UUID CLEARKEY = new UUID(0xE2719D58A985B3C9L, 0x781AB030AF78D30EL);
    /** The open sessions, each with the keys it received by key id in hex. */
    static final Map<String, Map<String, byte[]>> SESSIONS = new ConcurrentHashMap<>();

    private ClearKeyDevice() {}

    static UUID uuid(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        return new UUID(buffer.getLong(), buffer.getLong());
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte value : bytes) out.append(String.format("%02x", value));
        return out.toString();
    }

    /** The key ids of a version 1 'pssh' box; none for anything else. */
    static List<byte[]> keyIds(byte[] init) {
        List<byte[]> ids = new ArrayList<>();
        if (init == null || init.length < 32) return ids;
        ByteBuffer box = ByteBuffer.wrap(init);
        box.position(4);
        if (box.getInt() != 0x70737368 || (box.get() & 255) != 1) return ids;
        box.position(28);
        for (int count = box.getInt(); count > 0 && box.remaining() >= 16; count--) {
            byte[] id = new byte[16];
            box.get(id);
            ids.add(id);
        }
        return ids;
    }

    @Implements(MediaDrm.class)
    public static class Drm {
        @Implementation protected static boolean isCryptoSchemeSupportedNative(byte[] uuid, String mimeType, int level) {
            return CLEARKEY.equals(uuid(uuid));
        }

        @Implementation protected void native_setup(Object reference, byte[] uuid, String packageName) throws UnsupportedSchemeException {
            if (!CLEARKEY.equals(uuid(uuid))) throw new UnsupportedSchemeException("Only ClearKey is available on this device.");
        }

        @Implementation protected byte[] openSessionNative(int level) {
            byte[] session = UUID.randomUUID().toString().getBytes();
            SESSIONS.put(new String(session), new ConcurrentHashMap<>());
            return session;
        }

        @Implementation protected void closeSessionNative(byte[] session) { SESSIONS.remove(new String(session)); }

        @Implementation protected MediaDrm.KeyRequest getKeyRequestNative(byte[] scope, byte[] init, String mimeType, int keyType,
                HashMap<String, String> parameters) throws Exception {
            JSONArray kids = new JSONArray();
            for (byte[] id : keyIds(init)) kids.put(Base64.getUrlEncoder().withoutPadding().encodeToString(id));
            MediaDrm.KeyRequest request = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
            ReflectionHelpers.setField(request, "mData", new JSONObject().put("kids", kids).put("type", "temporary").toString().getBytes());
            ReflectionHelpers.setField(request, "mDefaultUrl", "");
            ReflectionHelpers.setField(request, "mRequestType", MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL);
            return request;
        }

        @Implementation protected byte[] provideKeyResponse(byte[] scope, byte[] response) throws DeniedByServerException {
            Map<String, byte[]> session = SESSIONS.get(new String(scope));
            if (session == null) throw new IllegalStateException("The session is closed.");
            try {
                JSONArray keys = new JSONObject(new String(response)).getJSONArray("keys");
                for (int i = 0; i < keys.length(); i++) {
                    JSONObject key = keys.getJSONObject(i);
                    session.put(hex(Base64.getUrlDecoder().decode(key.getString("kid"))), Base64.getUrlDecoder().decode(key.getString("k")));
                }
                return new byte[0];
            } catch (Exception unreadable) {
                throw new DeniedByServerException("The ClearKey response could not be read.");
            }
        }

        /**
         * queryKeyStatus gives an empty map in this stub, whereas MediaDrm reports the session's
         * key statuses.
         */
        @Implementation protected HashMap<String, String> queryKeyStatus(byte[] session) { return new HashMap<>(); }

        @Implementation protected String getPropertyString(String name) {
            return name.equals(MediaDrm.PROPERTY_VENDOR) ? "Zalvanex device stand-in" : name.equals(MediaDrm.PROPERTY_VERSION) ? "1.0" : "";
        }

        /**
         * getPropertyByteArray gives an empty array whatever the name, and setPropertyString drops
         * its value, unlike MediaDrm.
         */
        @Implementation protected byte[] getPropertyByteArray(String name) { return new byte[0]; }

        @Implementation protected void setPropertyString(String name, String value) {}

        @Implementation protected PersistableBundle getMetricsNative() { return new PersistableBundle(); }

        /**
         * No MIME type ever needs a secure decoder here, and every session reports software-secure
         * crypto.
         */
        @Implementation protected boolean requiresSecureDecoder(String mimeType, int level) { return false; }

        @Implementation protected int getSecurityLevel(byte[] session) { return MediaDrm.SECURITY_LEVEL_SW_SECURE_CRYPTO; }

        @Implementation protected void native_release() {}
    }

    @Implements(MediaCrypto.class)
    public static class Crypto {
        volatile String session;

        @Implementation protected static boolean isCryptoSchemeSupportedNative(byte[] uuid) { return CLEARKEY.equals(uuid(uuid)); }

        @Implementation protected void native_setup(byte[] uuid, byte[] session) throws MediaCryptoException {
            if (!CLEARKEY.equals(uuid(uuid))) throw new MediaCryptoException("Only ClearKey is available on this device.");
            this.session = new String(session);
        }

        @Implementation protected boolean requiresSecureDecoderComponent(String mimeType) { return false; }

        @Implementation protected void setMediaDrmSession(byte[] session) { this.session = new String(session); }

        @Implementation protected void release() {}
    }

    /** Robolectric's codec, which also takes encrypted samples: it decrypts them first. */
    @Implements(MediaCodec.class)
    public static class Codec extends ShadowMediaCodec {
        Crypto crypto;

        @Implementation(minSdk = 27) @Override protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
                @ClassName("android.os.IHwBinder") Object descrambler, int flags) {
            this.crypto = crypto == null ? null : Shadow.extract(crypto);
            super.native_configure(keys, values, surface, crypto, descrambler, flags);
        }

        /**
         * Decrypts with AES-CTR whatever info.mode says, unlike MediaCodec, which also takes
         * AES-CBC (cbcs) samples.
         */
        @Implementation protected void native_queueSecureInputBuffer(int index, int offset, MediaCodec.CryptoInfo info, long time, int flags) throws Exception {
            Map<String, byte[]> keys = crypto == null ? null : SESSIONS.get(crypto.session);
            byte[] key = keys == null ? null : keys.get(hex(info.key));
            if (key == null) throw new MediaCodec.CryptoException(MediaDrm.ErrorCodes.ERROR_NO_KEY, "No key for this sample.");
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(info.iv));
            ByteBuffer buffer = getBuffer(true, index);
            int position = offset;
            for (int i = 0; i < info.numSubSamples; i++) {
                position += info.numBytesOfClearData == null ? 0 : info.numBytesOfClearData[i];
                int length = info.numBytesOfEncryptedData == null ? 0 : info.numBytesOfEncryptedData[i];
                byte[] part = new byte[length];
                for (int at = 0; at < length; at++) part[at] = buffer.get(position + at);
                byte[] clear = cipher.update(part);
                for (int at = 0; clear != null && at < clear.length; at++) buffer.put(position + at, clear[at]);
                position += length;
            }
            native_queueInputBuffer(index, offset, position - offset, time, flags);
        }
    }
}
