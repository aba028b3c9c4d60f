// Stand-in for the map tiles of the weather data server: the times of each product's images and
// the images themselves, drawn from stubs/data/products.json and the palettes of legends.json.
package com.wsil.android.weather.stubs;

import static com.wsil.android.weather.stubs.ReplacementServer.DATE;

import com.wsil.android.weather.stubs.ReplacementServer.Reply;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers meta/tiles/product-instances/{code}/{config}.json?max_age=&limit= with
 * {"{code}":{"data":[{"time","created"}, ...]}}, newest first, those of the last max_age hours
 * (default 24), at most limit of them; and
 * tms/1.0.0/{code}+{config}+{time}/{z}/{x}/{y}.png (x, y from the north-west) with a translucent
 * 256x256 PNG. A product has an instance every step_minutes, published a minute after its time.
 * Its image is a smooth field of values between min and max, drifting east with time, coloured by
 * the product's stops (or its legend's first palette) and transparent below low.
 */
final class Tiles {


    private static final long MINUTE = 60_000L;
    private static final long HOUR = 3_600_000L;
    /** Time from an instance's time to its publication. */
    private static final long DELAY = MINUTE;
    private static final int SIZE = 256;

    private Tiles() {
    }

    /** The path after meta/tiles/product-instances/, such as "radar/Standard-Mercator.json". */
    static Reply instances(String path, Map<String, String> params) throws IOException, JSONException {
        String[] parts = path.split("/");
        JSONObject product = parts.length == 2 && parts[1].endsWith(".json") ? product(parts[0]) : null;
        if (product == null) {
            return Reply.notFound();
        }
        double maxAge;
        int limit;
        try {
            maxAge = Double.parseDouble(params.getOrDefault("max_age", "24"));
            limit = Integer.parseInt(params.getOrDefault("limit", Integer.toString(Integer.MAX_VALUE)));
        } catch (NumberFormatException e) {
            return Reply.badParameter("Bad max_age or limit");
        }
        if (!(maxAge >= 0) || limit < 1) {
            return Reply.badParameter("Bad max_age or limit");
        }
        long step = product.getLong("step_minutes") * MINUTE;
        long now = System.currentTimeMillis();
        JSONArray data = new JSONArray();
        for (long time = newest(step, now); time >= now - maxAge * HOUR && data.length() < limit; time -= step) {
            data.put(new JSONObject()
                    .put("time", DATE.format(Instant.ofEpochMilli(time)))
                    .put("created", DATE.format(Instant.ofEpochMilli(time + DELAY))));
        }
        return Reply.json(200, new JSONObject().put(parts[0], new JSONObject().put("data", data)));
    }

    /** The path after tms/1.0.0/, such as "radar+Standard-Mercator+2024-05-01T12:05:00Z/6/15/24.png". */
    static Reply tile(String path) throws IOException, JSONException {
        String[] parts = path.split("/");
        String[] layer = parts[0].split("\\+");
        if (parts.length != 4 || layer.length != 3 || !parts[3].endsWith(".png")) {
            return Reply.notFound();
        }
        JSONObject product = product(layer[0]);
        if (product == null) {
            return Reply.notFound();
        }
        long step = product.getLong("step_minutes") * MINUTE;
        long time;
        int z;
        int x;
        int y;
        try {
            time = Instant.from(DATE.parse(layer[2])).toEpochMilli();
            z = Integer.parseInt(parts[1]);
            x = Integer.parseInt(parts[2]);
            y = Integer.parseInt(parts[3].substring(0, parts[3].length() - ".png".length()));
        } catch (DateTimeParseException | NumberFormatException e) {
            return Reply.notFound();
        }
        // Only the times of published instances, and tiles that exist at the zoom.
        if (time % step != 0 || time > newest(step, System.currentTimeMillis())
                || z < 0 || z > 22 || x < 0 || y < 0 || x >= 1 << z || y >= 1 << z) {
            return Reply.notFound();
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(render(layer[0], product, time, x, y, z), "png", png);
        return new Reply(200, "image/png", png.toByteArray());
    }

    /** The product of the code, with its stops; null for an unknown code. */
    private static JSONObject product(String code) throws IOException, JSONException {
        JSONObject product = new JSONObject(ReplacementServer.readData("products.json")).optJSONObject(code);
        if (product != null && !product.has("stops")) {
            product.put("stops", new JSONObject(ReplacementServer.readData("legends.json"))
                    .getJSONObject(code).getJSONArray("palettes").getJSONObject(0).getJSONArray("stops"));
        }
        return product;
    }

    /** The time of the newest instance published by now. */
    private static long newest(long step, long now) {
        return Math.floorDiv(now - DELAY, step) * step;
    }

    private static BufferedImage render(String code, JSONObject product, long time, int x, int y, int z)
            throws JSONException {
        double min = product.getDouble("min");
        double max = product.getDouble("max");
        double low = product.getDouble("low");
        double scale = product.getDouble("scale_degrees");
        double shift = product.getDouble("drift_degrees_per_hour") * time / HOUR;
        int alpha = (int) Math.round(product.getDouble("alpha") * 255) << 24;
        JSONArray stops = product.getJSONArray("stops");
        // Each product's field has its own phase.
        double phase = code.hashCode() % 100 / 10.0;

        BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
        double tiles = 1 << z;
        for (int py = 0; py < SIZE; py++) {
            double n = Math.PI * (1 - 2 * (y + (py + 0.5) / SIZE) / tiles);
            double v = Math.toDegrees(Math.atan(Math.sinh(n))) / scale;
            for (int px = 0; px < SIZE; px++) {
                double u = ((x + (px + 0.5) / SIZE) / tiles * 360 - 180 - shift) / scale;
                double f = 0.5 + 0.3 * Math.sin(u) * Math.cos(v) + 0.2 * Math.sin(0.7 * u + 1.3 * v + phase);
                double value = min + (max - min) * f;
                if (value >= low) {
                    image.setRGB(px, py, alpha | ReplacementServer.rgb(stops, value));
                }
            }
        }
        return image;
    }
}
