#!/usr/bin/env bash
# Stand-in for the Zalvanex CDN's media: makes small real streams from ffmpeg's own test sources
# (nothing is fetched). Usage: make-media.sh OUT KEY_ID KEY (32 hex digits each).
#   OUT/hls:  live HLS, video in two heights (180 and 360), audio in English and Hindi, English
#             WebVTT subtitles; six 2 s segments that the service plays round as a live window.
#   OUT/dash: DASH, video and audio encrypted with ClearKey (CENC, AES-CTR) under KEY_ID/KEY.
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
ffmpeg "${common[@]}" -f lavfi -i testsrc2=size=640x360:rate=25:duration=12 -f lavfi -i sine=frequency=550:duration=12 \
  -map 0:v -map 1:a -c:v libx264 -profile:v baseline -preset veryfast -g 50 -keyint_min 50 -sc_threshold 0 -pix_fmt yuv420p \
  -b:v 500k -c:a aac -b:a 64k -ac 2 -metadata:s:a:0 language=eng \
  -t 12 -f dash -seg_duration 2 -use_template 1 -use_timeline 0 \
  -format_options "encryption_scheme=cenc-aes-ctr:encryption_key=$key:encryption_kid=$kid" \
  -init_seg_name 'init-$RepresentationID$.m4s' -media_seg_name 'chunk-$RepresentationID$-$Number$.m4s' \
  "$out/dash/manifest.mpd"
# English subtitles: one WebVTT segment beside each media segment, named in the master playlist.
{ echo '#EXTM3U'; echo '#EXT-X-VERSION:3'; echo '#EXT-X-TARGETDURATION:2'; echo '#EXT-X-PLAYLIST-TYPE:VOD'
  for n in 0 1 2 3 4 5; do
    printf 'WEBVTT\nX-TIMESTAMP-MAP=MPEGTS:126000,LOCAL:00:00:00.000\n\n00:00:%02d.000 --> 00:00:%02d.900\nZalvanex test studio, part %d\n' $((n * 2)) $((n * 2 + 1)) $((n + 1)) > "$out/hls/subs_$n.vtt"
    echo '#EXTINF:2.000000,'; echo "subs_$n.vtt"
  done; echo '#EXT-X-ENDLIST'; } > "$out/hls/subs.m3u8"
sed -i -e 's/^#EXT-X-STREAM-INF:\(.*\)$/#EXT-X-STREAM-INF:\1,SUBTITLES="subs"/' \
  -e '/^#EXT-X-VERSION/a #EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID="subs",NAME="English",LANGUAGE="en",DEFAULT=NO,AUTOSELECT=YES,URI="subs.m3u8"' "$out/hls/master.m3u8"
# As a packager does: each adaptation set names CENC with its key id, and Widevine.
uuid="${kid:0:8}-${kid:8:4}-${kid:12:4}-${kid:16:4}-${kid:20:12}"
sed -i -e 's#<MPD #<MPD xmlns:cenc="urn:mpeg:cenc:2013" #' \
  -e "s#\(<AdaptationSet [^>]*>\)#\1\n\t\t\t<ContentProtection schemeIdUri=\"urn:mpeg:dash:mp4protection:2011\" value=\"cenc\" cenc:default_KID=\"$uuid\"/>\n\t\t\t<ContentProtection schemeIdUri=\"urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\"/>#" "$out/dash/manifest.mpd"
rm -rf "$tmp"
