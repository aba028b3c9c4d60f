// Stand-in for the tropical products of the weather data server; builds them from
// stubs/data/storms.json with times relative to now.
package com.wsil.android.weather.stubs;

import static com.wsil.android.weather.stubs.ReplacementServer.date;
import static com.wsil.android.weather.stubs.ReplacementServer.dv;
import static com.wsil.android.weather.stubs.ReplacementServer.round;

import com.wsil.android.weather.stubs.ReplacementServer.Reply;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers reports/tropical/{product}/all.json and reports/tropical/{product}/us/all.json with
 * {"{product}":{"meta":{"count":n},"data":[...]}}.
 */
final class Tropical {

    private static final List<String> PRODUCTS = Arrays.asList(
            "hurricane_hunter", "spaghetti_plot", "cone_forecast", "tropical_history");


    private static final double EARTH_RADIUS_MI = 3958.8;
    private static final long MINUTE = 60_000L;
    private static final long HOUR = 3_600_000L;

    private Tropical() {
    }

    static Reply answer(String path, Map<String, String> params) throws IOException, JSONException {
        String[] parts = path.split("/");
        boolean us = parts.length == 3 && parts[1].equals("us") && parts[2].equals("all.json");
        boolean all = parts.length == 2 && parts[1].equals("all.json");
        if (!(us || all) || !PRODUCTS.contains(parts[0])) {
            return Reply.notFound();
        }
        String product = parts[0];
        // Without max_age nothing is left out for age.
        double maxAge = Double.POSITIVE_INFINITY;
        if (params.containsKey("max_age")) {
            try {
                maxAge = Double.parseDouble(params.get("max_age"));
            } catch (NumberFormatException e) {
                maxAge = Double.NaN;
            }
            if (!(maxAge >= 0)) {
                return Reply.badParameter("Bad max_age");
            }
        }
        long now = System.currentTimeMillis() / MINUTE * MINUTE;
        double oldest = now - maxAge * HOUR;

        JSONArray storms = new JSONObject(ReplacementServer.readData("storms.json"))
                .getJSONArray("storms");
        JSONArray data = new JSONArray();
        for (int i = 0; i < storms.length(); i++) {
            JSONObject storm = storms.getJSONObject(i);
            if (us && !storm.getBoolean("us")) {
                continue;
            }
            long issued = now - (long) (storm.getDouble("issued_hours_ago") * HOUR);
            if (product.equals("hurricane_hunter")) {
                // Flights go by their own issue time.
                JSONArray flights = storm.getJSONArray("flights");
                for (int f = 0; f < flights.length(); f++) {
                    JSONObject flight = flights.getJSONObject(f);
                    long flightIssued =
                            now - (long) (flight.getDouble("issued_minutes_ago") * MINUTE);
                    if (flightIssued >= oldest) {
                        data.put(hunter(storm, flight, now, flightIssued));
                    }
                }
            } else if (issued >= oldest) {
                if (product.equals("tropical_history")) {
                    data.put(history(storm, issued));
                } else if (product.equals("cone_forecast")) {
                    data.put(cone(storm, issued));
                } else {
                    data.put(spaghetti(storm, issued));
                }
            }
        }
        JSONObject body = new JSONObject().put(product, new JSONObject()
                .put("meta", new JSONObject().put("count", data.length()))
                .put("data", data));
        return Reply.json(200, body);
    }

    // region Products

    private static JSONObject history(JSONObject storm, long issued) throws JSONException {
        JSONArray track = storm.getJSONArray("history");
        JSONArray points = new JSONArray();
        for (int i = 0; i < track.length(); i++) {
            points.put(trackPoint(track.getJSONObject(i), issued));
        }
        return new JSONObject()
                .put("name", storm.getString("name"))
                .put("issuetime", date(issued))
                .put("points", points);
    }

    /**
     * Forecast points (the first is the current position) with a cone radius across the track at
     * each, the cone polygon through their ends, and movement from the first two points.
     */
    private static JSONObject cone(JSONObject storm, long issued) throws JSONException {
        JSONArray track = storm.getJSONArray("forecast");
        int n = track.length();
        double[] lon = new double[n];
        double[] lat = new double[n];
        double[] hours = new double[n];
        for (int i = 0; i < n; i++) {
            JSONObject point = track.getJSONObject(i);
            lon[i] = point.getJSONArray("coordinates").getDouble(0);
            lat[i] = point.getJSONArray("coordinates").getDouble(1);
            hours[i] = point.getDouble("hours");
        }
        JSONArray points = new JSONArray();
        JSONArray left = new JSONArray();
        JSONArray right = new JSONArray();
        for (int i = 0; i < n; i++) {
            // The track's heading here: towards the next point, or from the one before at the end.
            int a = i < n - 1 ? i : i - 1;
            double heading = bearing(lat[a], lon[a], lat[a + 1], lon[a + 1]);
            // 20 mi now, growing 1.5 mi per hour ahead.
            double radius = 20 + 1.5 * hours[i];
            JSONArray leftEnd = destination(lat[i], lon[i], heading - 90, radius);
            JSONArray rightEnd = destination(lat[i], lon[i], heading + 90, radius);
            left.put(leftEnd);
            right.put(rightEnd);
            JSONObject coneRadius = new JSONObject()
                    .put("value", round(radius, 1))
                    .put("units", "mi")
                    .put("endpoints", new JSONArray().put(leftEnd).put(rightEnd));
            points.put(trackPoint(track.getJSONObject(i), issued).put("cone_radius", coneRadius));
        }
        JSONArray polygon = new JSONArray();
        for (int i = 0; i < n; i++) {
            polygon.put(left.get(i));
        }
        for (int i = n - 1; i >= 0; i--) {
            polygon.put(right.get(i));
        }
        polygon.put(left.get(0));

        double miles = distance(lat[0], lon[0], lat[1], lon[1]);
        double direction = Math.round(bearing(lat[0], lon[0], lat[1], lon[1]));
        JSONObject movement = new JSONObject()
                .put("direction", dv(direction, "degrees"))
                .put("speed", dv(round(miles / (hours[1] - hours[0]), 1), "mph"));
        return new JSONObject()
                .put("name", storm.getString("name"))
                .put("source", storm.getString("source"))
                .put("type", storm.getString("type"))
                .put("issuetime", date(issued))
                .put("movement", movement)
                .put("pressure", dv(storm.getDouble("pressure"), "mb"))
                .put("cone_polygon", polygon)
                .put("points", points);
    }

    private static JSONObject spaghetti(JSONObject storm, long issued) throws JSONException {
        JSONArray models = storm.getJSONArray("models");
        JSONArray out = new JSONArray();
        for (int m = 0; m < models.length(); m++) {
            JSONObject model = models.getJSONObject(m);
            JSONArray track = model.getJSONArray("points");
            JSONArray points = new JSONArray();
            for (int i = 0; i < track.length(); i++) {
                JSONObject point = track.getJSONObject(i);
                points.put(new JSONObject()
                        .put("coordinates", point.getJSONArray("coordinates"))
                        .put("time", date(issued + (long) (point.getDouble("hours") * HOUR))));
            }
            out.put(new JSONObject()
                    .put("name", model.getString("name"))
                    .put("color", model.getString("color"))
                    .put("points", points));
        }
        return new JSONObject()
                .put("name", storm.getString("name"))
                .put("type", storm.getString("type"))
                .put("issuetime", date(issued))
                .put("models", out);
    }

    /** A flight; its points come newest first, so the first is the aircraft. */
    private static JSONObject hunter(JSONObject storm, JSONObject flight, long now, long issued)
            throws JSONException {
        JSONArray track = flight.getJSONArray("points");
        JSONArray points = new JSONArray();
        for (int i = 0; i < track.length(); i++) {
            JSONObject point = track.getJSONObject(i);
            JSONObject out = new JSONObject()
                    .put("coordinates", point.getJSONArray("coordinates"))
                    .put("time", date(now - (long) (point.getDouble("minutes_ago") * MINUTE)));
            for (String key : new String[] {"altitude", "wind", "temperature"}) {
                if (point.has(key)) {
                    out.put(key, point.get(key));
                }
            }
            points.put(out);
        }
        return new JSONObject()
                .put("aircraft_id", flight.getString("aircraft_id"))
                .put("basin", storm.getString("basin"))
                .put("mission_name", flight.getString("mission_name"))
                .put("mission_number", flight.getString("mission_number"))
                .put("source", flight.getString("source"))
                .put("issuetime", date(issued))
                .put("points", points);
    }

    /** A history or forecast point: coordinates, time and wind with its classification. */
    private static JSONObject trackPoint(JSONObject point, long issued) throws JSONException {
        double maxSustained = point.getDouble("max_sustained");
        String[] classification = classify(maxSustained);
        JSONObject wind = new JSONObject()
                .put("classification", new JSONObject()
                        .put("value", classification[0])
                        .put("text", classification[1]))
                .put("max_sustained", maxSustained)
                .put("gust", point.getDouble("gust"))
                .put("units", "mph");
        return new JSONObject()
                .put("coordinates", point.getJSONArray("coordinates"))
                .put("time", date(issued + (long) (point.getDouble("hours") * HOUR)))
                .put("wind", wind);
    }

    /** Classification id and text for a sustained wind in mph. */
    private static String[] classify(double mph) {
        if (mph < 39) {
            return new String[] {"TD", "Tropical Depression"};
        }
        if (mph < 74) {
            return new String[] {"TS", "Tropical Storm"};
        }
        int category = mph < 96 ? 1 : mph < 111 ? 2 : mph < 130 ? 3 : mph < 157 ? 4 : 5;
        return new String[] {"H" + category, "Hurricane Category " + category};
    }

    // endregion

    // region Helpers

    /** Initial great-circle bearing from the first point to the second, degrees 0..360. */
    private static double bearing(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dl = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dl) * Math.cos(p2);
        double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /** Great-circle distance in miles. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dp = Math.toRadians(lat2 - lat1);
        double dl = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * EARTH_RADIUS_MI * Math.asin(Math.sqrt(h));
    }

    /** The [lon, lat] reached going the given miles on the given bearing. */
    private static JSONArray destination(double lat, double lon, double bearing, double miles)
            throws JSONException {
        double d = miles / EARTH_RADIUS_MI;
        double t = Math.toRadians(bearing);
        double p1 = Math.toRadians(lat);
        double p2 = Math.asin(Math.sin(p1) * Math.cos(d)
                + Math.cos(p1) * Math.sin(d) * Math.cos(t));
        double l2 = Math.toRadians(lon) + Math.atan2(Math.sin(t) * Math.sin(d) * Math.cos(p1),
                Math.cos(d) - Math.sin(p1) * Math.sin(p2));
        return new JSONArray().put(round(Math.toDegrees(l2), 4)).put(round(Math.toDegrees(p2), 4));
    }

    // endregion
}
