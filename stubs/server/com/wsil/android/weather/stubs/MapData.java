// Stand-in for the map-layer data of the weather data server (earthquakes, lightning, alert areas,
// storm vectors and station observations in an area); computes them from the data files in
// stubs/data with times relative to now.
package com.wsil.android.weather.stubs;

import static com.wsil.android.weather.stubs.ReplacementServer.date;
import static com.wsil.android.weather.stubs.ReplacementServer.dv;
import static com.wsil.android.weather.stubs.ReplacementServer.round;

import com.wsil.android.weather.stubs.ReplacementServer.Reply;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers reports/{earthquakes, lightning, alerts/polygons, alerts, storm_vectors,
 * storm_vectors/nws, observation}/region.json?bbox=west,south,east,north (west above east when
 * the box crosses the antimeridian) with {"{name}":{"meta":{"count":n},"data":[...]}}. It keeps
 * the points inside the box and the areas whose bounds reach into it.
 */
final class MapData {


    private static final double EARTH_RADIUS_KM = 6371.0;
    private static final double KM_PER_MILE = 1.609344;
    private static final double KNOTS_PER_MPH = 0.868976;
    private static final long SECOND = 1000L;
    private static final long MINUTE = 60_000L;
    private static final long HOUR = 3_600_000L;

    /** Lightning goes back this many minutes. */
    private static final int LIGHTNING_MINUTES = 30;

    /** Strikes fall this far around their cell, km. */
    private static final double LIGHTNING_SPREAD_KM = 12;

    /** The alerts drawn as storm-based polygons. */
    private static final List<String> STORM_BASED = Arrays.asList("TOR", "SVR", "FFW", "SMW", "EWW");

    /** The usual map colors of the alert codes; others are gray. */
    private static final Map<String, String> ALERT_COLORS = new HashMap<>();

    static {
        ALERT_COLORS.put("TOR", "#FF0000");
        ALERT_COLORS.put("TOA", "#FFFF00");
        ALERT_COLORS.put("SVR", "#FFA500");
        ALERT_COLORS.put("SVA", "#DB7093");
        ALERT_COLORS.put("FFW", "#8B0000");
        ALERT_COLORS.put("FLW", "#00FF00");
        ALERT_COLORS.put("WSW", "#FF69B4");
        ALERT_COLORS.put("BZW", "#FF4500");
        ALERT_COLORS.put("HWW", "#DAA520");
        ALERT_COLORS.put("EHW", "#C71585");
        ALERT_COLORS.put("TRW", "#B22222");
        ALERT_COLORS.put("HUW", "#DC143C");
    }

    private MapData() {
    }

    static Reply answer(String product, Map<String, String> params)
            throws IOException, JSONException {
        double[] box = bbox(params.get("bbox"));
        if (box == null) {
            return Reply.badParameter("Bad bbox");
        }
        long now = System.currentTimeMillis();
        String name;
        JSONArray data;
        switch (product) {
            case "earthquakes/region.json": {
                double maxAge = number(params, "max_age", Double.POSITIVE_INFINITY);
                double minMagnitude = number(params, "min_magnitude", Double.NEGATIVE_INFINITY);
                if (!(maxAge >= 0) || Double.isNaN(minMagnitude)) {
                    return Reply.badParameter("Bad max_age or min_magnitude");
                }
                name = "earthquakes";
                data = earthquakes(box, now, maxAge, minMagnitude);
                break;
            }
            case "lightning/region.json":
                name = "lightning";
                data = lightning(box, now);
                break;
            case "alerts/polygons/region.json":
                name = "alerts";
                data = alerts(box, true);
                break;
            case "alerts/region.json":
                name = "alerts";
                data = alerts(box, false);
                break;
            case "storm_vectors/region.json":
                name = "storm_vectors";
                data = stormVectors(box, now, false);
                break;
            case "storm_vectors/nws/region.json":
                name = "storm_vectors";
                data = stormVectors(box, now, true);
                break;
            case "observation/region.json":
                name = "observations";
                data = observations(box, now);
                break;
            default:
                return Reply.notFound();
        }
        return Reply.json(200, new JSONObject().put(name, new JSONObject()
                .put("meta", new JSONObject().put("count", data.length()))
                .put("data", data)));
    }

    // region Products

    /** The earthquakes of earthquakes.json no older than maxAge hours and of minMagnitude up. */
    private static JSONArray earthquakes(double[] box, long now, double maxAge,
                                         double minMagnitude) throws IOException, JSONException {
        JSONArray quakes = new JSONObject(ReplacementServer.readData("earthquakes.json"))
                .getJSONArray("earthquakes");
        JSONArray data = new JSONArray();
        for (int i = 0; i < quakes.length(); i++) {
            JSONObject quake = quakes.getJSONObject(i);
            JSONArray coordinates = quake.getJSONArray("coordinates");
            double hoursAgo = quake.getDouble("hours_ago");
            if (hoursAgo <= maxAge && quake.getDouble("magnitude") >= minMagnitude
                    && inBox(box, coordinates.getDouble(0), coordinates.getDouble(1))) {
                data.put(new JSONObject()
                        .put("id", quake.getString("id"))
                        .put("coordinates", coordinates)
                        .put("magnitude", quake.getDouble("magnitude"))
                        .put("depth", dv(quake.getDouble("depth_km"), "km"))
                        .put("time", date((now - (long) (hoursAgo * HOUR)) / MINUTE * MINUTE))
                        .put("place", quake.getString("place")));
            }
        }
        return data;
    }

    /**
     * Each cell's strikes of the last half hour, oldest first: flashes_per_minute a minute on
     * average, each scattered around where the cell was at that time. A hash of cell and minute
     * picks them, so a strike keeps its time and place from one request to the next.
     */
    private static JSONArray lightning(double[] box, long now) throws IOException, JSONException {
        JSONArray cells = cells();
        JSONArray data = new JSONArray();
        long thisMinute = now / MINUTE;
        for (long minute = thisMinute - LIGHTNING_MINUTES + 1; minute <= thisMinute; minute++) {
            for (int i = 0; i < cells.length(); i++) {
                JSONObject cell = cells.getJSONObject(i);
                Random random = new Random((cell.getString("id") + "|" + minute).hashCode());
                double rate = cell.getDouble("flashes_per_minute");
                int count = (int) rate + (random.nextDouble() < rate - (int) rate ? 1 : 0);
                for (int s = 0; s < count; s++) {
                    long time = minute * MINUTE + (long) (random.nextDouble() * 60) * SECOND;
                    double bearing = random.nextDouble() * 360;
                    double spread = LIGHTNING_SPREAD_KM * Math.sqrt(random.nextDouble());
                    // This minute's later strikes are still to come.
                    if (time > now) {
                        continue;
                    }
                    // Where the cell was then, back along its track.
                    double[] at = position(cell, now - time);
                    double[] strike = destination(at[1], at[0], bearing, spread);
                    if (inBox(box, strike[0], strike[1])) {
                        data.put(new JSONObject()
                                .put("coordinates", lonLat(strike[0], strike[1]))
                                .put("time", date(time)));
                    }
                }
            }
        }
        return data;
    }

    /**
     * The alerts in force whose area reaches into the box (only storm-based warnings for the
     * polygons), a circle given as a 36-sided ring.
     */
    private static JSONArray alerts(double[] box, boolean polygonsOnly)
            throws IOException, JSONException {
        JSONArray alerts = Alerts.inForce();
        JSONArray data = new JSONArray();
        for (int i = 0; i < alerts.length(); i++) {
            JSONObject alert = alerts.getJSONObject(i);
            String code = alert.getString("code");
            if (polygonsOnly && !STORM_BASED.contains(code)) {
                continue;
            }
            JSONArray ring = ring(alert);
            if (reaches(box, ring)) {
                data.put(new JSONObject()
                        .put("id", alert.getString("id"))
                        .put("code", code)
                        .put("event", alert.getString("event"))
                        .put("color", ALERT_COLORS.getOrDefault(code, "#808080"))
                        .put("polygon", ring)
                        .put("issuetime", date(alert.getLong("issued")))
                        .put("expiretime", date(alert.getLong("expires"))));
            }
        }
        return data;
    }

    /**
     * The cells in the box as storm vectors. The data API's own tracking scans every 2 minutes,
     * types each cell by its worst threat and gives its speed in mph; the NWS radars scan every 5
     * minutes, flag their detections and give the speed in knots.
     */
    private static JSONArray stormVectors(double[] box, long now, boolean nws)
            throws IOException, JSONException {
        JSONArray cells = cells();
        JSONArray data = new JSONArray();
        long scan = nws ? 5 * MINUTE : 2 * MINUTE;
        for (int i = 0; i < cells.length(); i++) {
            JSONObject cell = cells.getJSONObject(i);
            JSONArray coordinates = cell.getJSONArray("coordinates");
            if (!inBox(box, coordinates.getDouble(0), coordinates.getDouble(1))) {
                continue;
            }
            double speed = cell.getDouble("speed");
            JSONObject vector = new JSONObject()
                    .put("id", cell.getString(nws ? "nws_id" : "id"))
                    .put("coordinates", coordinates)
                    .put("issuetime", date(now / scan * scan))
                    .put("movement", new JSONObject()
                            .put("heading", dv(cell.getDouble("heading"), "deg"))
                            .put("speed", nws ? dv(Math.round(speed * KNOTS_PER_MPH), "kt")
                                    : dv(speed, "mph")))
                    .put("top", dv(cell.getDouble("top"), "ft"))
                    .put("vil", dv(cell.getDouble("vil"), "kg/m2"))
                    .put("max_reflectivity", dv(cell.getDouble("max_dbz"), "dBZ"))
                    .put("hail", new JSONObject()
                            .put("chance", dv(cell.getDouble("hail"), "%"))
                            .put("chance_of_severe", dv(cell.getDouble("severe_hail"), "%"))
                            .put("size", dv(cell.getDouble("hail_size"), "in")));
            if (nws) {
                vector.put("flags", new JSONObject()
                        .put("tvs", cell.getDouble("tornado") >= 70)
                        .put("meso", cell.getDouble("tornado") >= 30 || cell.getDouble("shear") >= 0.01)
                        .put("severe_hail", cell.getDouble("severe_hail") >= 50)
                        .put("hail", cell.getDouble("hail") >= 50));
            } else {
                vector.put("type", type(cell))
                        .put("shear", dv(cell.getDouble("shear"), "1/s"))
                        .put("bti", cell.getDouble("bti"));
            }
            data.put(vector);
        }
        return data;
    }

    /** The worst threat of a cell, as the data API's own tracking types it. */
    private static String type(JSONObject cell) throws JSONException {
        if (cell.getDouble("tornado") >= 70) {
            return "Tornado - High Probability";
        }
        if (cell.getDouble("tornado") >= 30) {
            return "Tornado - Low Probability";
        }
        if (cell.getDouble("hail_size") >= 2) {
            return "Extreme Hail";
        }
        if (cell.getDouble("hail") >= 50) {
            return "Hail";
        }
        if (cell.getDouble("wind_gust") >= 58) {
            return "High Winds";
        }
        return "Storm";
    }

    /**
     * A station at each place of places.json in the box, with its last observation as
     * reports/observation/point.json gives it and the station's coordinates.
     */
    private static JSONArray observations(double[] box, long now)
            throws IOException, JSONException {
        JSONArray places = new JSONArray(ReplacementServer.readData("places.json"));
        JSONArray data = new JSONArray();
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            JSONArray coordinates = place.getJSONArray("coordinates");
            double lon = coordinates.getDouble(0);
            double lat = coordinates.getDouble(1);
            if (inBox(box, lon, lat)) {
                JSONObject observation = PointData.observation(place, lat, lon, now);
                observation.getJSONObject("station").put("coordinates", coordinates);
                data.put(observation);
            }
        }
        return data;
    }

    // endregion

    // region Geometry

    /** "west,south,east,north" as {west, south, east, north}, or null when malformed. */
    private static double[] bbox(String text) {
        if (text == null) {
            return null;
        }
        String[] parts = text.split(",");
        if (parts.length != 4) {
            return null;
        }
        double[] box = new double[4];
        try {
            for (int i = 0; i < 4; i++) {
                box[i] = Double.parseDouble(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        boolean valid = Math.abs(box[0]) <= 180 && Math.abs(box[2]) <= 180
                && Math.abs(box[1]) <= 90 && Math.abs(box[3]) <= 90 && box[1] <= box[3];
        return valid ? box : null;
    }

    private static boolean inBox(double[] box, double lon, double lat) {
        if (lat < box[1] || lat > box[3]) {
            return false;
        }
        return box[0] <= box[2] ? lon >= box[0] && lon <= box[2] : lon >= box[0] || lon <= box[2];
    }

    /** Whether the ring's bounds overlap the box. */
    private static boolean reaches(double[] box, JSONArray ring) throws JSONException {
        double west = 180;
        double east = -180;
        double south = 90;
        double north = -90;
        for (int i = 0; i < ring.length(); i++) {
            double lon = ring.getJSONArray(i).getDouble(0);
            double lat = ring.getJSONArray(i).getDouble(1);
            west = Math.min(west, lon);
            east = Math.max(east, lon);
            south = Math.min(south, lat);
            north = Math.max(north, lat);
        }
        if (north < box[1] || south > box[3]) {
            return false;
        }
        if (box[0] <= box[2]) {
            return east >= box[0] && west <= box[2];
        }
        return east >= box[0] || west <= box[2];
    }

    /** The alert's polygon, or its circle as a ring of 36 points. */
    private static JSONArray ring(JSONObject alert) throws JSONException {
        JSONObject circle = alert.optJSONObject("circle");
        if (circle == null) {
            return alert.getJSONArray("polygon");
        }
        JSONArray center = circle.getJSONArray("center");
        JSONArray ring = new JSONArray();
        for (int bearing = 0; bearing < 360; bearing += 10) {
            double[] point = destination(center.getDouble(1), center.getDouble(0), bearing,
                    circle.getDouble("radius_km"));
            ring.put(lonLat(point[0], point[1]));
        }
        return ring;
    }

    /** Where the cell was the given millis ago, as {lon, lat}. */
    private static double[] position(JSONObject cell, long ago) throws JSONException {
        JSONArray coordinates = cell.getJSONArray("coordinates");
        double km = cell.getDouble("speed") * KM_PER_MILE * ago / HOUR;
        return destination(coordinates.getDouble(1), coordinates.getDouble(0),
                cell.getDouble("heading") + 180, km);
    }

    /** The point km away on the bearing, as {lon, lat}. */
    private static double[] destination(double lat, double lon, double bearing, double km) {
        double d = km / EARTH_RADIUS_KM;
        double t = Math.toRadians(bearing);
        double p1 = Math.toRadians(lat);
        double p2 = Math.asin(Math.sin(p1) * Math.cos(d) + Math.cos(p1) * Math.sin(d) * Math.cos(t));
        double l2 = Math.toRadians(lon) + Math.atan2(Math.sin(t) * Math.sin(d) * Math.cos(p1),
                Math.cos(d) - Math.sin(p1) * Math.sin(p2));
        return new double[] {(Math.toDegrees(l2) + 540) % 360 - 180, Math.toDegrees(p2)};
    }

    // endregion

    // region Helpers

    private static JSONArray cells() throws IOException, JSONException {
        return new JSONObject(ReplacementServer.readData("storm_cells.json")).getJSONArray("cells");
    }

    /** A number parameter, the fallback when missing, NaN when not a number. */
    private static double number(Map<String, String> params, String name, double fallback) {
        String text = params.get(name);
        if (text == null) {
            return fallback;
        }
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static JSONArray lonLat(double lon, double lat) throws JSONException {
        return new JSONArray().put(round(lon, 4)).put(round(lat, 4));
    }

    // endregion
}
