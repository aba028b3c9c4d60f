// Stand-in for the geocode server the app calls; looks places up in stubs/data/places.json.
package com.wsil.android.weather.stubs;

import com.wsil.android.weather.stubs.ReplacementServer.Reply;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers reports/geocode/{city,address,cities,reverse}.json with {"geocode":{"data":[...]}}.
 */
final class Geocode {

    private static final double EARTH_RADIUS_KM = 6371.0;

    /** How far reverse.json looks for a place. */
    private static final double REVERSE_KM = 150;

    private Geocode() {
    }

    static Reply answer(String endpoint, Map<String, String> params)
            throws IOException, JSONException {
        JSONArray places = new JSONArray(ReplacementServer.readData("places.json"));
        JSONArray data;
        if (endpoint.equals("city.json")) {
            String name = params.get("name");
            if (name == null || name.trim().isEmpty()) {
                return Reply.badParameter("Missing name");
            }
            data = byCity(places, name);
        } else if (endpoint.equals("address.json")) {
            String location = params.get("location");
            if (location == null || location.trim().isEmpty()) {
                return Reply.badParameter("Missing location");
            }
            data = byAddress(places, location.trim());
        } else if (endpoint.equals("cities.json")) {
            double[] polygon = polygon(params.get("polygon"));
            if (polygon == null) {
                return Reply.badParameter("Bad polygon");
            }
            data = inPolygon(places, polygon);
        } else if (endpoint.equals("reverse.json")) {
            double[] point = point(params);
            if (point == null) {
                return Reply.badParameter("Bad lat or lon");
            }
            data = new JSONArray();
            JSONObject place = nearest(places, point[0], point[1]);
            JSONArray coordinates = place.getJSONArray("coordinates");
            if (distanceKm(point[0], point[1], coordinates.getDouble(1), coordinates.getDouble(0))
                    <= REVERSE_KM) {
                JSONObject entry = entry(place);
                if (place.has("postal")) {
                    entry.put("postal", place.getString("postal"));
                }
                data.put(entry);
            }
        } else {
            return Reply.notFound();
        }
        return Reply.json(200, new JSONObject().put("geocode", new JSONObject().put("data", data)));
    }

    /** Places named so, ignoring case; "City, XX" also matches XX to the state or country. */
    private static JSONArray byCity(JSONArray places, String name) throws JSONException {
        String city = name.trim();
        String code = "";
        int comma = city.indexOf(',');
        if (comma >= 0) {
            code = city.substring(comma + 1).trim();
            city = city.substring(0, comma).trim();
        }
        JSONArray data = new JSONArray();
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            if (place.getString("city").equalsIgnoreCase(city)
                    && (code.isEmpty() || code.equalsIgnoreCase(place.optString("state"))
                    || code.equalsIgnoreCase(place.optString("country")))) {
                data.put(entry(place));
            }
        }
        return data;
    }

    /**
     * All digits: places with that postal code. Otherwise places whose city name appears in the
     * text, with the text before it as the street.
     */
    private static JSONArray byAddress(JSONArray places, String location) throws JSONException {
        boolean postal = location.matches("\\d+");
        JSONArray data = new JSONArray();
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            JSONObject entry = null;
            if (postal) {
                if (location.equals(place.optString("postal"))) {
                    entry = entry(place);
                }
            } else {
                Matcher m = Pattern.compile("\\b" + Pattern.quote(place.getString("city")) + "\\b",
                        Pattern.CASE_INSENSITIVE).matcher(location);
                if (m.find()) {
                    entry = entry(place);
                    String street = location.substring(0, m.start())
                            .replaceAll("^[\\s,]+|[\\s,]+$", "");
                    if (!street.isEmpty()) {
                        entry.put("street", street);
                    }
                }
            }
            if (entry != null) {
                if (place.has("postal")) {
                    entry.put("postal", place.getString("postal"));
                }
                data.put(entry);
            }
        }
        return data;
    }

    /** Places inside the polygon (lon, lat pairs), by ray casting. */
    private static JSONArray inPolygon(JSONArray places, double[] polygon) throws JSONException {
        JSONArray data = new JSONArray();
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            JSONArray coordinates = place.getJSONArray("coordinates");
            if (inside(polygon, coordinates.getDouble(0), coordinates.getDouble(1))) {
                data.put(entry(place));
            }
        }
        return data;
    }

    /** Whether (x, y) lies inside the polygon of x, y pairs (ray casting). */
    static boolean inside(double[] polygon, double x, double y) {
        boolean inside = false;
        int n = polygon.length / 2;
        for (int a = 0, b = n - 1; a < n; b = a++) {
            double xa = polygon[2 * a];
            double ya = polygon[2 * a + 1];
            double xb = polygon[2 * b];
            double yb = polygon[2 * b + 1];
            if ((ya > y) != (yb > y) && x < (xb - xa) * (y - ya) / (yb - ya) + xa) {
                inside = !inside;
            }
        }
        return inside;
    }

    /** The place nearest to the point, however far. */
    static JSONObject nearest(JSONArray places, double lat, double lon) throws JSONException {
        JSONObject nearest = null;
        double best = Double.POSITIVE_INFINITY;
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            JSONArray coordinates = place.getJSONArray("coordinates");
            double km = distanceKm(lat, lon, coordinates.getDouble(1), coordinates.getDouble(0));
            if (km < best) {
                best = km;
                nearest = place;
            }
        }
        return nearest;
    }

    /** Great-circle distance in km. */
    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dp = Math.toRadians(lat2 - lat1);
        double dl = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(h));
    }

    /** The lat and lon parameters as {lat, lon}, or null when missing or out of range. */
    static double[] point(Map<String, String> params) {
        if (params.get("lat") == null || params.get("lon") == null) {
            return null;
        }
        try {
            double lat = Double.parseDouble(params.get("lat"));
            double lon = Double.parseDouble(params.get("lon"));
            return Math.abs(lat) <= 90 && Math.abs(lon) <= 180 ? new double[] {lat, lon} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** "lon,lat,lon,lat,..." with at least three points, or null. */
    private static double[] polygon(String text) {
        if (text == null) {
            return null;
        }
        String[] parts = text.split(",");
        if (parts.length < 6 || parts.length % 2 != 0) {
            return null;
        }
        double[] polygon = new double[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                polygon[i] = Double.parseDouble(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return polygon;
    }

    private static JSONObject entry(JSONObject place) throws JSONException {
        JSONObject entry = new JSONObject().put("city", place.getString("city"));
        if (place.has("state")) {
            entry.put("state", place.getString("state"));
        }
        return entry.put("country", place.getString("country"))
                .put("timezone", place.getString("timezone"))
                .put("coordinates", place.getJSONArray("coordinates"));
    }
}
