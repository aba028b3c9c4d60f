/*
 * Exercises AndroidBaronWebConnector, built from the app's string resources the way the app builds
 * it, against TestServer's replacement server. It covers geocode JSON lookups and HTTP failures
 * turned into RequestFailedException. It also covers an HTTPS server of the test's own for chunked
 * and empty replies on every TargetServer, and a streamed upload that reports progress. setUp
 * starts the server and builds the shared connector with the app's private key; tests that need
 * another key or host build their own.
 */
package com.bradanor.webapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bradanor.android.AndroidBaronWebConnector;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.wsil.android.weather.R;
import com.wsil.android.weather.TestServer;
import com.wsil.android.weather.stubs.ReplacementServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The connector as the app builds it, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class BaronWebConnectorTest {
    private BaronWebConnector connector;

    @Before
    public void setUp() {
        TestServer.start();
        // Uses the private access key the app's resources hold.
        connector = connector(RuntimeEnvironment.getApplication().getString(R.string.privateAccessKey));
    }

    /**
     * Host names come from the app's resources in the order the constructor takes them; app key,
     * secret and user agent are fixed test values, and the first argument is null.
     */
    private static BaronWebConnector connector(String privateAccessKey) {
        Context context = RuntimeEnvironment.getApplication();
        return new AndroidBaronWebConnector(null, context.getString(R.string.hostName),
                context.getString(R.string.alertsHostName), context.getString(R.string.mobileHostName),
                context.getString(R.string.keystoreHostName), context.getString(R.string.ugcHostName),
                "appKey", "openSecret", "Weather/1.0 test", privateAccessKey);
    }

    @Test
    public void geocodeFindsPlacesByNameAndNoneForAnUnknownOne() throws Exception {
        BaronTextProducts.GeocodeLookupResult springfield = connector.fetchJson(
                "reports/geocode/city.json", "name=Springfield", BaronTextProducts.GeocodeLookupResult.class);
        // Three places named Springfield come back.
        assertEquals(3, springfield.geocode.data.length);

        BaronTextProducts.GeocodeLookupResult.Entry carbondale = connector.fetchJson(
                "reports/geocode/city.json", "name=Carbondale", BaronTextProducts.GeocodeLookupResult.class)
                .geocode.data[0];
        assertEquals("IL", carbondale.state);
        // Coordinates are longitude first: index 1 is the latitude 37.7273 and index 0 the
        // longitude -89.2167.
        assertEquals(37.7273, carbondale.coordinates[1], 1e-9);
        assertEquals(-89.2167, carbondale.coordinates[0], 1e-9);

        BaronTextProducts.GeocodeLookupResult address = connector.fetchJson(
                "reports/geocode/address.json", "location=62901", BaronTextProducts.GeocodeLookupResult.class);
        // The address lookup resolves a postal code to its city.
        assertEquals("Carbondale", address.geocode.data[0].city);

        // An unknown name gives an empty data array, not an error.
        assertEquals(0, connector.fetchJson("reports/geocode/city.json", "name=Atlantis",
                BaronTextProducts.GeocodeLookupResult.class).geocode.data.length);
    }

    @Test
    public void serverErrorsBecomeRequestFailedExceptions() {
        // After revoke the server refuses this key. The exception then reports 403, flags an
        // invalid access key and carries the key it was made with.
        ReplacementServer.revoke("YOUR_ACCESS_KEY_09");
        BaronWebConnector.RequestFailedException refused = assertThrows(BaronWebConnector.RequestFailedException.class,
                () -> connector("YOUR_ACCESS_KEY_09").fetchBlob("reports/geocode/city.json", "name=Marion"));
        assertTrue(refused.invalidAccessKey());
        assertEquals("YOUR_ACCESS_KEY_09", refused.getAccessKey());
        assertEquals(403, refused.getStatusCode());

        BaronWebConnector.RequestFailedException missing = assertThrows(BaronWebConnector.RequestFailedException.class,
                () -> connector.fetchBlob("reports/nothing/here.json", ""));
        // An unknown path is a 404 and is not taken as a key problem.
        assertFalse(missing.invalidAccessKey());
        assertEquals(404, missing.getStatusCode());
    }

    @Test
    public void signedRequestsGoByHttpsAndReadStreamedAndEmptyReplies() throws Exception {
        // A server of its own that streams its JSON (chunked, no Content-Length) and answers a delete with 204.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves TLS with the same setup the replacement server provides.
        server.setHttpsConfigurator(new HttpsConfigurator(ReplacementServer.tls()));
        server.createContext("/", exchange -> {
            boolean delete = exchange.getRequestMethod().equals("DELETE");
            // A length of 0 makes the server send a chunked body with no Content-Length; -1 means
            // no body at all, used for the 204 answer to DELETE.
            exchange.sendResponseHeaders(delete ? 204 : 200, delete ? -1 : 0);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(delete ? new byte[0] : "{\"message\":\"streamed\",\"status\":200}".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        try {
            // The same host and port for every target, so each TargetServer ends up at this
            // server.
            String host = "localhost:" + server.getAddress().getPort();
            BaronWebConnector streaming = new AndroidBaronWebConnector(null, host, host, host, host, host,
                    "appKey", "openSecret", "Weather/1.0 test", "YOUR_ACCESS_KEY_01");
            // Every target reaches its server by https, or this server would not understand it.
            for (BaronWebConnector.TargetServer target : BaronWebConnector.TargetServer.values()) {
                // The chunked body has to be read to its end for the message to parse.
                assertEquals("streamed", streaming.fetchJson("reports/status.json", "",
                        BaronWebConnector.WebApiExtendedResult.class, target).message);
            }
            // A 204 reply comes back as a zero-length array.
            assertEquals(0, streaming.fetchBlob("ugc/photos/1", "", BaronWebConnector.TargetServer.UGC,
                    BaronWebConnector.Method.DELETE).length);
        } finally {
            // Stopped in finally, so the port closes even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void uploadReportsProgressAndReturnsTheStoredFile() throws Exception {
        byte[] photo = new byte[5000];
        for (int i = 0; i < photo.length; i++) {
            // Each byte is i × 31 cut to 8 bits, so the content varies along the file and a
            // dropped or reordered chunk would change it.
            photo[i] = (byte) (i * 31);
        }
        File file = File.createTempFile("photo", ".jpg");
        Files.write(file.toPath(), photo);

        BaronTextProducts.UploadInfo info = new BaronTextProducts.UploadInfo();
        info.text = "Hail in the yard";
        info.author = new BaronTextProducts.UploadInfo.Author("Ann", "ann@example.org");
        // Longitude first, as in the geocode results.
        info.coordinates = new double[]{-89.2, 37.7};

        List<long[]> progress = new ArrayList<>();
        BaronWebConnector.Request request = new BaronWebConnector.Request("ugc/upload/photos");
        request.setServer(BaronWebConnector.TargetServer.UGC);
        request.setMethod(BaronWebConnector.Method.POST);
        request.setParams(info);
        request.setStream(new FileInputStream(file));
        request.setContentType("image/jpeg");
        // Records each (count, total) pair the upload reports.
        request.setProgressListener((count, total) -> progress.add(new long[]{count, total}));

        BaronTextProducts.UploadResult result = connector.fetchJson(request, BaronTextProducts.UploadResult.class);

        long[] last = progress.get(progress.size() - 1);
        // More than two reports means progress came in several steps; the last one has count equal
        // to total, so the whole file was sent.
        assertTrue(progress.size() > 2);
        assertEquals(last[1], last[0]);
        // The stored file is fetched from the returned URL and compared byte for byte with what
        // was uploaded.
        try (InputStream in = new URL(result.object.content.original.url).openStream()) {
            ByteArrayOutputStream stored = new ByteArrayOutputStream();
            // Reads the response stream into the buffer.
            BaronWebConnector.copyStream(in, stored);
            assertArrayEquals(photo, stored.toByteArray());
        }
    }
}
