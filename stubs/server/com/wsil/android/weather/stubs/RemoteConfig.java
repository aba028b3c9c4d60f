// Stand-in for the server the app downloads its page config and its UI images from
// (Util.fetchRemoteProductConfigFile and fetchRemoteUIConfigFile), built from stubs/data/config.
package com.wsil.android.weather.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.wsil.android.weather.stubs.ReplacementServer.Reply;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Answers GET /config/app_config.json with stubs/data/config/app_config.json and GET
 * /config/ui.zip with a zip of the files under stubs/data/config/ui (paths relative to that
 * folder). Each reply has an ETag (a hash of the body) and a Last-Modified (the newest time of
 * its files). A request whose If-None-Match holds the ETag, or that has no If-None-Match and an
 * If-Modified-Since no older than Last-Modified, gets 304 with no body.
 */
final class RemoteConfig {

    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    private RemoteConfig() {
    }

    /** The path after /config/. */
    static Reply answer(HttpExchange exchange, String name) throws IOException {
        byte[] body;
        long modified;
        String type;
        if (name.equals("app_config.json")) {
            Path file = ReplacementServer.dataPath("config/app_config.json");
            body = Files.readAllBytes(file);
            modified = Files.getLastModifiedTime(file).toMillis();
            type = "application/json";
        } else if (name.equals("ui.zip")) {
            Path folder = ReplacementServer.dataPath("config/ui");
            List<Path> files;
            try (Stream<Path> walk = Files.walk(folder)) {
                files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
            }
            body = zip(folder, files);
            modified = 0;
            for (Path file : files) {
                modified = Math.max(modified, Files.getLastModifiedTime(file).toMillis());
            }
            type = "application/zip";
        } else {
            return Reply.notFound();
        }

        String etag = "\"" + sha1(body) + "\"";
        // HTTP dates have whole seconds.
        long modifiedSeconds = modified / 1000;
        Reply reply = notModified(exchange, etag, modifiedSeconds)
                ? new Reply(304, type, new byte[0])
                : new Reply(200, type, body);
        reply.headers.put("ETag", etag);
        reply.headers.put("Last-Modified", HTTP_DATE.format(Instant.ofEpochSecond(modifiedSeconds)));
        return reply;
    }

    /** Whether the client's copy, named by its ETag or date, is the one the server has. */
    static boolean notModified(HttpExchange exchange, String etag, long modifiedSeconds) {
        String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
        if (ifNoneMatch != null) {
            for (String tag : ifNoneMatch.split(",")) {
                if (tag.trim().equals(etag) || tag.trim().equals("*")) {
                    return true;
                }
            }
            return false;
        }
        String ifModifiedSince = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        if (ifModifiedSince != null) {
            try {
                return Instant.from(HTTP_DATE.parse(ifModifiedSince)).getEpochSecond() >= modifiedSeconds;
            } catch (DateTimeParseException e) {
                return false;
            }
        }
        return false;
    }

    /** The files, in order, each named by its path relative to the folder and dated by its time. */
    private static byte[] zip(Path folder, List<Path> files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path file : files) {
                ZipEntry entry = new ZipEntry(folder.relativize(file).toString());
                entry.setTime(Files.getLastModifiedTime(file).toMillis());
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String sha1(byte[] body) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(body)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
