// Stand-in for the server the app downloads its page config and its UI images from
// (Util.fetchRemoteProductConfigFile and fetchRemoteUIConfigFile), built from stubs/data/config.
package com.wsil.android.weather.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.wsil.android.weather.stubs.ReplacementServer.Reply;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Answers GET /config/app_config.json with stubs/data/config/app_config.json and GET
 * /config/ui.zip with a zip of the files under stubs/data/config/ui (paths relative to that
 * folder), each with an ETag and a Last-Modified (the newest time of its files) and 304 when the
 * client has it ({@link ReplacementServer#conditional}).
 */
final class RemoteConfig {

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

        return ReplacementServer.conditional(exchange, type, body, modified);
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
}
