// Stand-in for the push-alerts server the forecast SDK registers with; keeps subscribers in
// memory and computes their notices from stubs/data/alerts.json and alert_types.json.
package com.wsil.android.weather.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.wsil.android.weather.stubs.ReplacementServer.Reply;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers /v2/{key}/subscriber/... (register, update, locations, subscriptions, alert types,
 * notices, ping). Every reply is HTTP 200 with a JSON object. Key errors are
 * {"error_code": 800103} for an unknown or revoked key or a bad signature, and
 * {"error_code": 403101} for a valid key that is not the subscriber's.
 */
final class Alerts {

    /** Notice times carry no zone; the client reads them as GMT. */
    private static final DateTimeFormatter NOTICE_DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);

    private static final long HOUR = 3_600_000L;

    /** Subscriber fields taken from register and update bodies as sent. */
    private static final String[] FIELDS = {"delivery_token", "delivery_type",
            "application_appkey", "device_id", "language_code", "status"};

    private static final Map<String, Subscriber> SUBSCRIBERS = new HashMap<>();

    private Alerts() {
    }

    /** A subscriber: the key it belongs to, its fields and its locations by id. */
    private static final class Subscriber {
        final String id = UUID.randomUUID().toString();
        final JSONObject fields = new JSONObject();
        final Map<String, Location> locations = new LinkedHashMap<>();
        String key;
    }

    /**
     * A location: location_id, label, location_type, location_value (GeoJSON text as sent) and
     * active, plus the alert codes it subscribes to.
     */
    private static final class Location {
        final JSONObject json = new JSONObject();
        final Set<String> codes = new HashSet<>();
    }

    static synchronized Reply answer(HttpExchange exchange, String key, String path,
                                     boolean signed) throws IOException, JSONException {
        if (!signed) {
            return error(800103, "Invalid access key");
        }
        // Volley may label the body form-urlencoded; it is JSON all the same.
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject body;
        try {
            body = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            return error(400001, "Body is not a JSON object");
        }
        try {
            return route(exchange.getRequestMethod(), key, path, body);
        } catch (JSONException e) {
            // A body of another shape; still HTTP 200.
            return error(400001, "Bad request body: " + e.getMessage());
        }
    }

    private static Reply route(String method, String key, String path, JSONObject body)
            throws IOException, JSONException {
        String[] parts = path.split("/");
        if (!parts[0].equals("subscriber")) {
            return error(404001, "Not found");
        }
        if (parts.length == 1) {
            return method.equals("POST") ? register(key, body) : error(404001, "Not found");
        }
        Subscriber subscriber = SUBSCRIBERS.get(parts[1]);
        String rest = path.substring(("subscriber/" + parts[1]).length());
        if (subscriber == null) {
            return error(403101, "Access key does not match the subscriber");
        }
        if (!subscriber.key.equals(key)) {
            // Only a key move, proving the old key, may come with another key.
            if (!(method.equals("PUT") && rest.isEmpty() && proves(subscriber, body))) {
                return error(403101, "Access key does not match the subscriber");
            }
            subscriber.key = key;
        }

        if (rest.isEmpty() && method.equals("PUT")) {
            copyFields(body, subscriber.fields);
            return Reply.fresh(new JSONObject().put("subscriber", json(subscriber)));
        }
        if (rest.equals("/locations") && method.equals("POST")) {
            JSONArray locations = body.optJSONArray("locations");
            if (locations == null) {
                return error(400001, "Missing locations");
            }
            return Reply.fresh(new JSONObject().put("locations", add(subscriber, locations)));
        }
        if (rest.equals("/locations") && method.equals("GET")) {
            JSONArray locations = new JSONArray();
            for (Location location : subscriber.locations.values()) {
                locations.put(location.json);
            }
            return Reply.fresh(new JSONObject().put("locations", locations));
        }
        if (rest.equals("/locations/subscriptions") && method.equals("PUT")) {
            return updateSubscriptions(subscriber, body.optJSONArray("subscription_profiles"));
        }
        if (rest.startsWith("/locations/subscriptions/") && method.equals("GET")) {
            Location location = subscriber.locations.get(
                    rest.substring("/locations/subscriptions/".length()));
            return location == null ? error(404001, "Unknown location")
                    : Reply.fresh(profile(location, catalogue()));
        }
        if (rest.startsWith("/locations/")) {
            String id = rest.substring("/locations/".length());
            Location location = subscriber.locations.get(id);
            if (location == null) {
                return error(404001, "Unknown location");
            }
            if (method.equals("PUT")) {
                for (String name : new String[] {"label", "location_type", "location_value"}) {
                    if (body.has(name)) {
                        location.json.put(name, body.getString(name));
                    }
                }
                if (body.has("active")) {
                    location.json.put("active", body.optBoolean("active"));
                }
                return Reply.fresh(new JSONObject().put("location", location.json));
            }
            if (method.equals("DELETE")) {
                subscriber.locations.remove(id);
                return Reply.fresh(new JSONObject());
            }
        }
        if (rest.equals("/alert_types") && method.equals("GET")) {
            return Reply.fresh(new JSONObject().put("alert_types", catalogue()));
        }
        if (rest.equals("/notices") && method.equals("GET")) {
            return Reply.fresh(new JSONObject().put("notices", notices(subscriber)));
        }
        if (rest.equals("/ping") && method.equals("POST")) {
            subscriber.fields.put("last_ping", NOTICE_DATE.format(Instant.now()));
            return Reply.fresh(new JSONObject());
        }
        return error(404001, "Not found");
    }

    // region Subscribers and locations

    private static Reply register(String key, JSONObject body)
            throws IOException, JSONException {
        Subscriber subscriber = new Subscriber();
        subscriber.key = key;
        subscriber.fields.put("status", "inactive");
        copyFields(body, subscriber.fields);
        JSONArray locations = body.optJSONArray("locations");
        if (locations != null) {
            add(subscriber, locations);
        }
        SUBSCRIBERS.put(subscriber.id, subscriber);
        return Reply.fresh(new JSONObject().put("subscriber", json(subscriber)));
    }

    /**
     * True when old_access_key is the HMAC-SHA1 of the subscriber's key under that key's secret,
     * in URL-safe Base64 (padding optional). A revoked key may still prove itself.
     */
    private static boolean proves(Subscriber subscriber, JSONObject body) {
        String secret = ReplacementServer.anySecretFor(subscriber.key);
        String proof = body.optString("old_access_key", null);
        return secret != null && proof != null && ReplacementServer.unpadded(proof)
                .equals(ReplacementServer.sign(secret, subscriber.key));
    }

    private static void copyFields(JSONObject from, JSONObject to) throws JSONException {
        for (String name : FIELDS) {
            if (from.has(name)) {
                to.put(name, from.get(name));
            }
        }
    }

    private static JSONObject json(Subscriber subscriber) throws JSONException {
        JSONObject json = new JSONObject(subscriber.fields.toString())
                .put("subscriber_id", subscriber.id);
        JSONArray locations = new JSONArray();
        for (Location location : subscriber.locations.values()) {
            locations.put(location.json);
        }
        return json.put("locations", locations);
    }

    /** Adds the locations as sent, each subscribed to every alert type; returns them. */
    private static JSONArray add(Subscriber subscriber, JSONArray locations)
            throws IOException, JSONException {
        JSONArray catalogue = catalogue();
        JSONArray added = new JSONArray();
        for (int i = 0; i < locations.length(); i++) {
            JSONObject sent = locations.getJSONObject(i);
            Location location = new Location();
            location.json.put("location_id", UUID.randomUUID().toString())
                    .put("label", sent.optString("label"))
                    .put("location_type", sent.optString("location_type", "geojson"))
                    .put("location_value", sent.optString("location_value"))
                    // The client sends "true" as a string.
                    .put("active", sent.optBoolean("active", true));
            for (int c = 0; c < catalogue.length(); c++) {
                location.codes.add(catalogue.getJSONObject(c).getString("code"));
            }
            subscriber.locations.put(location.json.getString("location_id"), location);
            added.put(location.json);
        }
        return added;
    }

    // endregion

    // region Subscriptions

    /** The alert types: [{"code", "title"}, ...]. */
    private static JSONArray catalogue() throws IOException, JSONException {
        return new JSONArray(ReplacementServer.readData("alert_types.json"));
    }

    /** {"location_id", "subscriptions": [{"code", "title", "active"}, ...]} for every type. */
    private static JSONObject profile(Location location, JSONArray catalogue)
            throws JSONException {
        JSONArray subscriptions = new JSONArray();
        for (int i = 0; i < catalogue.length(); i++) {
            JSONObject type = catalogue.getJSONObject(i);
            subscriptions.put(new JSONObject(type.toString())
                    .put("active", location.codes.contains(type.getString("code"))));
        }
        return new JSONObject()
                .put("location_id", location.json.getString("location_id"))
                .put("subscriptions", subscriptions);
    }

    /**
     * Each profile {"location_id", "subscriptions": [{"code", "active"}, ...]} turns the listed
     * codes on or off; codes not listed keep their state.
     */
    private static Reply updateSubscriptions(Subscriber subscriber, JSONArray profiles)
            throws IOException, JSONException {
        if (profiles == null) {
            return error(400001, "Missing subscription_profiles");
        }
        JSONArray catalogue = catalogue();
        JSONArray updated = new JSONArray();
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject profile = profiles.getJSONObject(i);
            Location location = subscriber.locations.get(profile.optString("location_id"));
            if (location == null) {
                return error(404001, "Unknown location");
            }
            JSONArray subscriptions = profile.optJSONArray("subscriptions");
            for (int s = 0; subscriptions != null && s < subscriptions.length(); s++) {
                JSONObject subscription = subscriptions.getJSONObject(s);
                if (subscription.optBoolean("active")) {
                    location.codes.add(subscription.getString("code"));
                } else {
                    location.codes.remove(subscription.getString("code"));
                }
            }
            updated.put(profile(location, catalogue));
        }
        return Reply.fresh(new JSONObject().put("subscription_profiles", updated));
    }

    // endregion

    // region Notices

    /**
     * One notice per alert in force that covers at least one of the subscriber's active
     * locations subscribed to its code, naming all those locations by label.
     */
    private static JSONArray notices(Subscriber subscriber) throws IOException, JSONException {
        JSONArray notices = new JSONArray();
        JSONArray alerts = inForce();
        for (int i = 0; i < alerts.length(); i++) {
            JSONObject alert = alerts.getJSONObject(i);
            JSONArray labels = new JSONArray();
            for (Location location : subscriber.locations.values()) {
                JSONArray point;
                try {
                    point = new JSONObject(location.json.getString("location_value"))
                            .getJSONArray("coordinates");
                } catch (JSONException e) {
                    continue;
                }
                if (location.json.getBoolean("active")
                        && location.codes.contains(alert.getString("code"))
                        && covers(alert, point.getDouble(0), point.getDouble(1))) {
                    labels.put(location.json.getString("label"));
                }
            }
            if (labels.length() == 0) {
                continue;
            }
            notices.put(new JSONObject()
                    .put("id", alert.getString("id"))
                    .put("content", alert.getString("headline"))
                    .put("alert", new JSONObject()
                            .put("code", alert.getString("code"))
                            .put("type", alert.getString("event"))
                            .put("issue_time", NOTICE_DATE.format(
                                    Instant.ofEpochMilli(alert.getLong("issued"))))
                            .put("expire_time", NOTICE_DATE.format(
                                    Instant.ofEpochMilli(alert.getLong("expires"))))
                            .put("locations", labels)
                            .put("template_values", new JSONObject()
                                    .put("bti", alert.getDouble("bti"))
                                    .put("notice_text", alert.getString("content"))
                                    .put("content", alert.getString("content")))));
        }
        return notices;
    }

    /**
     * The alerts of alerts.json in force now, each with "issued" and "expires" added (epoch
     * millis, whole hours from the current hour).
     */
    static JSONArray inForce() throws IOException, JSONException {
        long now = System.currentTimeMillis();
        long hour = now / HOUR * HOUR;
        JSONArray alerts = new JSONObject(ReplacementServer.readData("alerts.json"))
                .getJSONArray("alerts");
        JSONArray inForce = new JSONArray();
        for (int i = 0; i < alerts.length(); i++) {
            JSONObject alert = alerts.getJSONObject(i);
            long issued = hour + (long) (alert.getDouble("start_hours") * HOUR);
            long expires = hour + (long) (alert.getDouble("end_hours") * HOUR);
            if (issued <= now && now < expires) {
                inForce.put(alert.put("issued", issued).put("expires", expires));
            }
        }
        return inForce;
    }

    /** Whether the alert's circle or polygon holds the point. */
    static boolean covers(JSONObject alert, double lon, double lat) throws JSONException {
        JSONObject circle = alert.optJSONObject("circle");
        if (circle != null) {
            JSONArray center = circle.getJSONArray("center");
            return Geocode.distanceKm(lat, lon, center.getDouble(1), center.getDouble(0))
                    <= circle.getDouble("radius_km");
        }
        JSONArray ring = alert.getJSONArray("polygon");
        double[] polygon = new double[2 * ring.length()];
        for (int i = 0; i < ring.length(); i++) {
            polygon[2 * i] = ring.getJSONArray(i).getDouble(0);
            polygon[2 * i + 1] = ring.getJSONArray(i).getDouble(1);
        }
        return Geocode.inside(polygon, lon, lat);
    }

    // endregion

    private static Reply error(int code, String message) throws JSONException {
        return Reply.fresh(new JSONObject().put("error_code", code).put("message", message));
    }
}
