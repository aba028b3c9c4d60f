// Stand-in for the video server of the app's media page: an index of its streams and each stream
// as HLS (a playlist of short packed-audio segments of silence), listed in stubs/data/media.
package com.wsil.android.weather.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.wsil.android.weather.stubs.ReplacementServer.Reply;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers, for the streams in stubs/data/media/streams.json ({"name", "title", "segments"}):
 * GET /media/index.json with {"items":[{"title","url"}]} (the url on the Host the request named),
 * GET /media/{name}.m3u8 with a finished (VOD) HLS
 * playlist and GET /media/{name}/{i}.aac with segment i. A segment is packed audio: an ID3 tag
 * whose PRIV frame carries the segment's start time (90 kHz), then ADTS frames of AAC-LC, mono,
 * 16 kHz, each holding one silent frame of 1024 samples.
 */
final class Media {

    private static final int SAMPLE_RATE = 16000;
    /** The ADTS index of 16 kHz. */
    private static final int SAMPLE_RATE_INDEX = 8;
    private static final int SAMPLES_PER_FRAME = 1024;
    private static final int FRAMES_PER_SEGMENT = 16;
    /** One AAC-LC raw data block of a single channel with no spectral data, then the end element. */
    private static final byte[] SILENT_FRAME = {0x01, 0x40, 0x20, 0x07};
    private static final String TIMESTAMP_OWNER = "com.apple.streaming.transportStreamTimestamp";

    private Media() {
    }

    /** The path after /media/. */
    static Reply answer(HttpExchange exchange, String name) throws IOException, JSONException {
        JSONArray streams = new JSONObject(ReplacementServer.readData("media/streams.json"))
                .getJSONArray("streams");
        if (name.equals("index.json")) {
            String host = exchange.getRequestHeaders().getFirst("Host");
            JSONArray items = new JSONArray();
            for (int i = 0; i < streams.length(); i++) {
                JSONObject stream = streams.getJSONObject(i);
                items.put(new JSONObject()
                        .put("title", stream.getString("title"))
                        .put("url", "http://" + host + "/media/" + stream.getString("name") + ".m3u8"));
            }
            return Reply.json(200, new JSONObject().put("items", items));
        }
        for (int i = 0; i < streams.length(); i++) {
            String stream = streams.getJSONObject(i).getString("name");
            int segments = streams.getJSONObject(i).getInt("segments");
            if (name.equals(stream + ".m3u8")) {
                return new Reply(200, "application/vnd.apple.mpegurl", playlist(stream, segments));
            }
            if (name.startsWith(stream + "/") && name.endsWith(".aac")) {
                String number = name.substring(stream.length() + 1, name.length() - ".aac".length());
                if (number.matches("\\d{1,4}") && Integer.parseInt(number) < segments) {
                    return new Reply(200, "audio/aac", segment(Integer.parseInt(number)));
                }
            }
        }
        return Reply.notFound();
    }

    private static double segmentSeconds() {
        return (double) FRAMES_PER_SEGMENT * SAMPLES_PER_FRAME / SAMPLE_RATE;
    }

    private static byte[] playlist(String stream, int segments) {
        StringBuilder text = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:")
                .append(Math.round(segmentSeconds()))
                .append("\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n");
        for (int i = 0; i < segments; i++) {
            text.append(String.format(Locale.US, "#EXTINF:%.3f,\n", segmentSeconds()))
                    .append(stream).append('/').append(i).append(".aac\n");
        }
        return text.append("#EXT-X-ENDLIST\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] segment(int index) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The start time in 90 kHz units, 33 bits in 8 bytes, big-endian.
        long pts = (long) index * FRAMES_PER_SEGMENT * SAMPLES_PER_FRAME * 90000 / SAMPLE_RATE;
        byte[] owner = TIMESTAMP_OWNER.getBytes(StandardCharsets.ISO_8859_1);
        int frameSize = owner.length + 1 + 8;
        // ID3v2.4 header, then the PRIV frame; both sizes are below 128, so syncsafe is plain.
        out.writeBytes(new byte[] {'I', 'D', '3', 4, 0, 0, 0, 0, 0, (byte) (10 + frameSize)});
        out.writeBytes(new byte[] {'P', 'R', 'I', 'V', 0, 0, 0, (byte) frameSize, 0, 0});
        out.writeBytes(owner);
        out.write(0);
        for (int shift = 56; shift >= 0; shift -= 8) {
            out.write((int) (pts >>> shift) & 0xFF);
        }
        for (int i = 0; i < FRAMES_PER_SEGMENT; i++) {
            out.writeBytes(adtsHeader(7 + SILENT_FRAME.length));
            out.writeBytes(SILENT_FRAME);
        }
        return out.toByteArray();
    }

    /** An ADTS header without CRC: MPEG-4, AAC-LC, 16 kHz, one channel, one raw data block. */
    private static byte[] adtsHeader(int frameLength) {
        int channels = 1;
        return new byte[] {
                (byte) 0xFF,
                (byte) 0xF1,
                (byte) ((1 << 6) | (SAMPLE_RATE_INDEX << 2) | (channels >> 2)),
                (byte) (((channels & 3) << 6) | (frameLength >> 11)),
                (byte) (frameLength >> 3),
                (byte) (((frameLength & 7) << 5) | 0x1F),
                (byte) 0xFC
        };
    }
}
