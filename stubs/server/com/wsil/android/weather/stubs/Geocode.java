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
 * Answers reports/geocode/{city,address,cities}.json with {"geocode":{"data":[...]}}.
 */
final class Geocode {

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
            double x = coordinates.getDouble(0);
            double y = coordinates.getDouble(1);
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
            if (inside) {
                data.put(entry(place));
            }
        }
        return data;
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
                .put("coordinates", place.getJSONArray("coordinates"));
    }
}
