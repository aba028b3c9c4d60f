// Stand-in for the upload server the app sends photos and videos to; keeps the files in memory.
package com.wsil.android.weather.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.wsil.android.weather.stubs.ReplacementServer.Reply;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes POST ugc/upload/{bucket} (multipart/related: JSON metadata, then the file with its
 * Content-Type and Content-MD5) and serves the stored file at /ugc/files/{bucket}/{id}.{ext}.
 */
final class Uploads {

    /** Stored files, as the replies that serve them, by "{bucket}/{id}.{ext}". */
    private static final Map<String, Reply> FILES = new ConcurrentHashMap<>();

    private Uploads() {
    }

    /** One part of a multipart body: its headers (lower-case names) and content. */
    private static final class Part {
        final Map<String, String> headers = new HashMap<>();
        byte[] content;
    }

    static Reply upload(HttpExchange exchange, String bucket) throws IOException, JSONException {
        if (bucket.isEmpty() || bucket.contains("/")) {
            return Reply.notFound();
        }
        String boundary = boundary(exchange.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = exchange.getRequestBody().readAllBytes();
        List<Part> parts = boundary == null ? new ArrayList<Part>() : parts(body, boundary);
        if (parts.size() < 2) {
            return Reply.badParameter("Expected multipart/related with metadata and a file");
        }
        JSONObject metadata;
        try {
            metadata = new JSONObject(new String(parts.get(0).content, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return Reply.badParameter("Bad metadata");
        }
        Part file = parts.get(1);
        if (!md5(file.content).equals(file.headers.get("content-md5"))) {
            return Reply.error(400, "Content-MD5 mismatch", 400002);
        }
        String type = file.headers.getOrDefault("content-type", "").split(";")[0].trim();
        int slash = type.indexOf('/');
        String ext;
        if (slash < 0) {
            type = "application/octet-stream";
            ext = "bin";
        } else {
            ext = type.substring(slash + 1).equals("jpeg") ? "jpg" : type.substring(slash + 1);
        }
        String name = UUID.randomUUID() + "." + ext;
        FILES.put(bucket + "/" + name, new Reply(200, type, file.content));

        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
        }
        JSONObject object = new JSONObject().put("content", new JSONObject()
                .put("original", new JSONObject()
                        .put("url", "http://" + host + "/ugc/files/" + bucket + "/" + name)));
        // Echo the metadata read.
        for (String key : new String[] {"text", "author", "coordinates"}) {
            if (metadata.has(key)) {
                object.put(key, metadata.get(key));
            }
        }
        return Reply.json(200, new JSONObject().put("object", object));
    }

    /** GET /ugc/files/{bucket}/{name}: the stored bytes with their content type. */
    static Reply serve(String name) {
        Reply file = FILES.get(name);
        return file != null ? file : Reply.notFound();
    }

    /** The boundary parameter of a multipart Content-Type, or null. */
    private static String boundary(String contentType) {
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/")) {
            return null;
        }
        for (String param : contentType.split(";")) {
            param = param.trim();
            if (param.toLowerCase().startsWith("boundary=")) {
                return param.substring("boundary=".length()).replace("\"", "");
            }
        }
        return null;
    }

    /** Splits "--B\r\n{headers}\r\n\r\n{content}\r\n--B ... --B--" into parts. */
    private static List<Part> parts(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blankLine = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        int pos = indexOf(body, delimiter, 0);
        if (pos < 0) {
            return parts;
        }
        pos += delimiter.length;
        // Each delimiter is followed by CRLF and a part, or by "--" at the end.
        while (pos + 2 <= body.length && body[pos] == '\r' && body[pos + 1] == '\n') {
            int headersEnd = indexOf(body, blankLine, pos + 2);
            if (headersEnd < 0) {
                break;
            }
            int end = indexOf(body, next, headersEnd + blankLine.length);
            if (end < 0) {
                break;
            }
            Part part = new Part();
            String headers = new String(body, pos + 2, headersEnd - pos - 2,
                    StandardCharsets.ISO_8859_1);
            for (String line : headers.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    part.headers.put(line.substring(0, colon).trim().toLowerCase(),
                            line.substring(colon + 1).trim());
                }
            }
            int start = headersEnd + blankLine.length;
            part.content = new byte[end - start];
            System.arraycopy(body, start, part.content, 0, end - start);
            parts.add(part);
            pos = end + next.length;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Standard Base64 of the MD5, as Content-MD5 carries it. */
    private static String md5(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
