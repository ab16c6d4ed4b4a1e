#!/usr/bin/env bash
# Stand-in for the Zalvanex CDN's media: makes small real streams from ffmpeg's own test sources
# (nothing is fetched). Usage: make-media.sh OUT KEY_ID KEY (32 hex digits each).
#   OUT/hls:  live HLS, video in two heights (180 and 360), audio in English and Hindi, English
#             WebVTT subtitles; six 2 s segments that the service plays round as a live window.
#   OUT/dash: DASH, video and audio encrypted with CENC (AES-CTR) under KEY_ID/KEY, for ClearKey.
set -euo pipefail
out=$1 kid=$2 key=$3
rm -rf "$out" && mkdir -p "$out/hls" "$out/dash"
tmp=$(mktemp -d)
common=(-hide_banner -loglevel error -y)
ffmpeg "${common[@]}" -f lavfi -i testsrc2=size=640x360:rate=25:duration=12 \
  -f lavfi -i sine=frequency=440:duration=12 -f lavfi -i sine=frequency=660:duration=12 \
  -filter_complex "[0:v]split=2[hi][lo];[lo]scale=320:180[small]" \
  -map "[hi]" -map "[small]" -map 1:a -map 2:a \
  -c:v libx264 -profile:v baseline -preset veryfast -g 50 -keyint_min 50 -sc_threshold 0 -pix_fmt yuv420p \
  -b:v:0 600k -b:v:1 200k -c:a aac -b:a 64k -ac 2 \
  -metadata:s:a:0 language=eng -metadata:s:a:1 language=hin \
  -t 11.9 -f hls -hls_time 2 -hls_list_size 0 -hls_playlist_type vod -hls_segment_filename "$out/hls/%v_%d.ts" \
  -master_pl_name master.m3u8 \
  -var_stream_map "v:0,agroup:audio v:1,agroup:audio a:0,agroup:audio,language:en,name:English,default:yes a:1,agroup:audio,language:hi,name:Hindi" \
  "$out/hls/%v.m3u8"
# English subtitles: one WebVTT segment beside each media segment, named in the master playlist.
{ echo '#EXTM3U'; echo '#EXT-X-VERSION:3'; echo '#EXT-X-TARGETDURATION:2'; echo '#EXT-X-PLAYLIST-TYPE:VOD'
  for n in 0 1 2 3 4 5; do
    printf 'WEBVTT\nX-TIMESTAMP-MAP=MPEGTS:126000,LOCAL:00:00:00.000\n\n00:00:%02d.000 --> 00:00:%02d.900\nZalvanex test studio, part %d\n' $((n * 2)) $((n * 2 + 1)) $((n + 1)) > "$out/hls/subs_$n.vtt"
    echo '#EXTINF:2.000000,'; echo "subs_$n.vtt"
  done; echo '#EXT-X-ENDLIST'; } > "$out/hls/subs.m3u8"
sed -i -e 's/NAME="audio_2"/NAME="English"/' -e 's/NAME="audio_3"/NAME="Hindi"/' \
  -e 's/^#EXT-X-STREAM-INF:\(.*\)$/#EXT-X-STREAM-INF:\1,SUBTITLES="subs"/' \
  -e '/^#EXT-X-VERSION/a #EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID="subs",NAME="English",LANGUAGE="en",DEFAULT=YES,AUTOSELECT=YES,URI="subs.m3u8"' "$out/hls/master.m3u8"
# DASH: each stream a fragmented MP4 that this script encrypts with CENC (AES-CTR, 8-byte IVs and
# subsamples in a 'senc' box per fragment, through openssl) as a packager does, since this ffmpeg
# can't encrypt fragments; cut at its fragments into an initialization segment and 2 s media
# segments, under a manifest that names CENC with the key id and Widevine.
fragments=(-movflags +frag_keyframe+empty_moov+default_base_moof -frag_duration 2000000)
ffmpeg "${common[@]}" -f lavfi -i testsrc2=size=640x360:rate=25:duration=12 -c:v libx264 -profile:v baseline -preset veryfast \
  -g 50 -keyint_min 50 -sc_threshold 0 -pix_fmt yuv420p -b:v 500k "${fragments[@]}" "$tmp/video.mp4"
ffmpeg "${common[@]}" -f lavfi -i sine=frequency=550:duration=12 -c:a aac -b:a 64k -ac 2 "${fragments[@]}" "$tmp/audio.mp4"
python3 - "$tmp" "$out/dash" "$kid" "$key" <<'PY'
import struct, subprocess, sys
tmp, out, kid, key = sys.argv[1:]

def parse(data):
    at = 0
    while at + 8 <= len(data):
        size, kind = struct.unpack(">I4s", data[at:at + 8])
        yield kind, data[at + 8:at + size]
        at += size

def box(kind, payload):
    return struct.pack(">I4s", 8 + len(payload), kind) + payload

def protect(data):
    """The init segment with each sample entry turned into an encrypted one that names CENC and the key id."""
    result = b""
    for kind, payload in parse(data):
        if kind in (b"moov", b"trak", b"mdia", b"minf", b"stbl"):
            payload = protect(payload)
        elif kind == b"stsd":
            entries = b""
            for entry, body in parse(payload[8:]):
                tenc = box(b"tenc", bytes(6) + b"\x01\x08" + bytes.fromhex(kid))
                sinf = box(b"sinf", box(b"frma", entry) + box(b"schm", bytes(4) + b"cenc" + struct.pack(">I", 0x10000)) + box(b"schi", tenc))
                entries += box(b"encv" if entry == b"avc1" else b"enca", body + sinf)
            payload = payload[:8] + entries
        result += box(kind, payload)
    return result

def encrypt(moof, mdat, counter, video):
    """Encrypts the fragment's samples and adds their IVs in a 'senc' box; trun's data offset moves past it."""
    traf = dict(parse(moof))[b"traf"]
    parts = list(parse(traf))
    tfhd = dict(parts)[b"tfhd"]
    flags = struct.unpack(">I", tfhd[:4])[0] & 0xFFFFFF
    at = 8 + (8 if flags & 1 else 0) + (4 if flags & 2 else 0) + (4 if flags & 8 else 0)
    default_size = struct.unpack(">I", tfhd[at:at + 4])[0] if flags & 0x10 else 0
    trun = dict(parts)[b"trun"]
    run_flags, count = struct.unpack(">II", trun[:8])
    run_flags &= 0xFFFFFF
    at = 8 + (4 if run_flags & 1 else 0) + (4 if run_flags & 4 else 0)
    sizes = []
    for _ in range(count):
        at += 4 if run_flags & 0x100 else 0
        sizes.append(struct.unpack(">I", trun[at:at + 4])[0] if run_flags & 0x200 else default_size)
        at += (4 if run_flags & 0x200 else 0) + (4 if run_flags & 0x400 else 0) + (4 if run_flags & 0x800 else 0)
    entries, samples, at = b"", b"", 0
    for size in sizes:
        sample, iv = mdat[at:at + size], struct.pack(">Q", counter)
        counter += 1
        # Video keeps each NAL unit's length and header in the clear (and whole non-picture units),
        # as CENC's subsample encryption does; audio is encrypted whole.
        ranges, nal = [], 0
        while video and nal < size:
            length = struct.unpack(">I", sample[nal:nal + 4])[0]
            clear = 4 + length if (sample[nal + 4] & 0x1F) not in (1, 5) or length < 16 else 5
            ranges.append((nal, nal + clear, nal + 4 + length))
            nal += 4 + length
        secret = b"".join(sample[begin:end] for _, begin, end in ranges) if video else sample
        secret = subprocess.run(["openssl", "enc", "-aes-128-ctr", "-K", key, "-iv", iv.hex() + "00" * 8, "-nosalt"],
                                input=secret, capture_output=True, check=True).stdout
        if video:
            out, used, subsamples, pending = b"", 0, b"", 0
            for start, begin, end in ranges:
                out += sample[start:begin] + secret[used:used + end - begin]
                pending += begin - start
                if end > begin:
                    subsamples += struct.pack(">HI", pending, end - begin); pending, used = 0, used + end - begin
            if pending: subsamples += struct.pack(">HI", pending, 0)
            secret = out
            entries += iv + struct.pack(">H", len(subsamples) // 6) + subsamples
        else:
            entries += iv
        samples += secret
        at += size
    samples += mdat[at:]
    senc = box(b"senc", struct.pack(">I", 2 if video else 0) + struct.pack(">I", count) + entries)
    if run_flags & 1:
        offset = struct.unpack(">i", trun[8:12])[0] + len(senc)
        trun = trun[:8] + struct.pack(">i", offset) + trun[12:]
    traf = b"".join(box(kind, trun if kind == b"trun" else payload) for kind, payload in parts) + senc
    moof = b"".join(box(kind, traf if kind == b"traf" else payload) for kind, payload in parse(moof))
    return box(b"moof", moof) + box(b"mdat", samples), counter

for name in ("video", "audio"):
    boxes = list(parse(open(f"{tmp}/{name}.mp4", "rb").read()))
    open(f"{out}/init-{name}.m4s", "wb").write(b"".join(box(kind, protect(body) if kind == b"moov" else body) for kind, body in boxes if kind in (b"ftyp", b"moov")))
    number, counter, moof = 0, 1, None
    for kind, body in boxes:
        if kind == b"moof":
            moof = body
        elif kind == b"mdat" and moof is not None:
            chunk, counter = encrypt(moof, body, counter, name == "video")
            number += 1
            open(f"{out}/chunk-{name}-{number}.m4s", "wb").write(chunk)
uuid = f"{kid[:8]}-{kid[8:12]}-{kid[12:16]}-{kid[16:20]}-{kid[20:]}"
protection = (f'<ContentProtection schemeIdUri="urn:mpeg:dash:mp4protection:2011" value="cenc" cenc:default_KID="{uuid}"/>'
              '<ContentProtection schemeIdUri="urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed"/>')
template = '<SegmentTemplate timescale="1000" duration="2000" startNumber="1" initialization="init-$RepresentationID$.m4s" media="chunk-$RepresentationID$-$Number$.m4s"/>'
open(f"{out}/manifest.mpd", "w").write(f"""<?xml version="1.0" encoding="UTF-8"?>
<MPD xmlns="urn:mpeg:dash:schema:mpd:2011" xmlns:cenc="urn:mpeg:cenc:2013" type="static" mediaPresentationDuration="PT12S" minBufferTime="PT2S" profiles="urn:mpeg:dash:profile:isoff-live:2011">
  <Period id="0" start="PT0S">
    <AdaptationSet contentType="video" mimeType="video/mp4" segmentAlignment="true">{protection}
      <Representation id="video" codecs="avc1.42c01e" bandwidth="500000" width="640" height="360">{template}</Representation>
    </AdaptationSet>
    <AdaptationSet contentType="audio" mimeType="audio/mp4" lang="en" segmentAlignment="true">{protection}
      <Representation id="audio" codecs="mp4a.40.2" bandwidth="64000" audioSamplingRate="44100">{template}</Representation>
    </AdaptationSet>
  </Period>
</MPD>
""")
PY
rm -rf "$tmp"
