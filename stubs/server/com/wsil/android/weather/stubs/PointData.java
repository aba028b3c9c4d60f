// Stand-in for the point products of the weather data server (forecasts, current conditions, sun,
// moon and alerts at a point); computes them from the point, the date and the hour.
package com.wsil.android.weather.stubs;

import static com.wsil.android.weather.stubs.ReplacementServer.date;
import static com.wsil.android.weather.stubs.ReplacementServer.dv;
import static com.wsil.android.weather.stubs.ReplacementServer.round;

import com.wsil.android.weather.stubs.ReplacementServer.Reply;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers reports/{forecast/daily, forecast/hourly, observation, astronomy/sun, astronomy/moon,
 * alerts}/point.json?lat=&lon=. The weather follows the climate hints of the nearest place in
 * places.json: normal_high and normal_low (yearly means of the daily high and low, F),
 * season_swing (F added at midsummer, taken off at midwinter) and wetness (0..1), varied per place
 * and day by a hash. Local time is UTC plus round(lon / 15) hours.
 */
final class PointData {


    private static final DateTimeFormatter METAR_TIME =
            DateTimeFormatter.ofPattern("ddHHmm").withZone(ZoneOffset.UTC);

    private static final long MINUTE = 60_000L;
    private static final long HOUR = 3_600_000L;
    private static final long DAY = 86_400_000L;

    /** Texts of the weather codes "1".."12". */
    private static final String[] WEATHER = {"", "Clear", "Partly Cloudy", "Mostly Cloudy",
            "Cloudy", "Fog", "Drizzle", "Rain", "Showers", "Thunderstorms", "Snow", "Sleet",
            "Windy"};

    /** METAR weather groups of the codes. */
    private static final String[] METAR_WEATHER = {"", "", "", "", "", "FG ", "-DZ ", "RA ",
            "SHRA ", "TSRA ", "SN ", "PL "};

    /** A reference new moon and the synodic month. */
    private static final long NEW_MOON = Instant.parse("2000-01-06T18:14:00Z").toEpochMilli();
    private static final double SYNODIC_DAYS = 29.530588853;

    private static final String[] MOON_PHASES = {"New", "Waxing Crescent", "First Quarter",
            "Waxing Gibbous", "Full", "Waning Gibbous", "Last Quarter", "Waning Crescent"};

    private PointData() {
    }

    /** The weather of one place on one local day. */
    private static final class Day {
        /** High and the morning's low, F. */
        double high;
        double low;
        /** Chance of precipitation 0..1 for 6:00-18:00 and 18:00-6:00. */
        double dayPop;
        double nightPop;
        /** Wind, mph and degrees. */
        double wind;
        double direction;
    }

    /** The weather of one place at one time. */
    private static final class Conditions {
        double temperature;
        double pop;
        double wind;
        double direction;
        boolean daylight;
        int code;
    }

    static Reply answer(String product, Map<String, String> params)
            throws IOException, JSONException {
        double[] point = Geocode.point(params);
        if (point == null) {
            return Reply.badParameter("Bad lat or lon");
        }
        double lat = point[0];
        double lon = point[1];
        long now = System.currentTimeMillis();
        JSONObject place = Geocode.nearest(
                new JSONArray(ReplacementServer.readData("places.json")), lat, lon);
        if (product.equals("forecast/daily/point.json")) {
            int days = count(params.get("days"));
            if (days < 1) {
                return Reply.badParameter("Bad days");
            }
            JSONArray data = new JSONArray();
            long today = localDay(now, lon);
            for (int i = 0; i < days; i++) {
                data.put(daily(place, lat, lon, today + i, "US".equals(params.get("country"))));
            }
            return Reply.json(200, new JSONObject().put("daily_forecast", new JSONObject()
                    .put("meta", new JSONObject().put("lat", lat).put("lon", lon))
                    .put("data", data)));
        }
        if (product.equals("forecast/hourly/point.json")) {
            int hours = count(params.get("hours"));
            if (hours < 1) {
                return Reply.badParameter("Bad hours");
            }
            JSONArray data = new JSONArray();
            for (int i = 0; i < hours; i++) {
                long begin = now / HOUR * HOUR + i * HOUR;
                Conditions c = at(place, lat, lon, begin);
                data.put(new JSONObject()
                        .put("valid_begin", date(begin))
                        .put("valid_end", date(begin + HOUR))
                        .put("temperature", dv(Math.round(c.temperature), "F"))
                        .put("precip_probability", dv(percent(c.pop), "%"))
                        .put("weather_code", weatherCode(c.code, c.daylight))
                        .put("daylight", c.daylight));
            }
            return Reply.json(200, new JSONObject().put("hourly_forecast",
                    new JSONObject().put("data", data)));
        }
        if (product.equals("observation/point.json")) {
            return Reply.json(200, new JSONObject().put("observation",
                    new JSONObject().put("data", observation(place, lat, lon, now))));
        }
        if (product.equals("astronomy/sun/point.json")) {
            return Reply.json(200, new JSONObject().put("sun_events", new JSONObject()
                    .put("data", new JSONObject().put("sun", sun(lat, lon, now)))));
        }
        if (product.equals("astronomy/moon/point.json")) {
            return Reply.json(200, new JSONObject().put("moon_phase", new JSONObject()
                    .put("data", new JSONObject().put("moon", moon(now)))));
        }
        if (product.equals("alerts/point.json")) {
            JSONArray data = new JSONArray();
            JSONArray alerts = Alerts.inForce();
            for (int i = 0; i < alerts.length(); i++) {
                JSONObject alert = alerts.getJSONObject(i);
                if (Alerts.covers(alert, lon, lat)) {
                    data.put(new JSONObject()
                            .put("id", alert.getString("id"))
                            .put("event", alert.getString("event"))
                            .put("headline", alert.getString("headline"))
                            .put("description", alert.getString("content"))
                            .put("severity", alert.getString("severity"))
                            .put("issuetime", date(alert.getLong("issued")))
                            .put("expiretime", date(alert.getLong("expires"))));
                }
            }
            return Reply.json(200, new JSONObject().put("alerts",
                    new JSONObject().put("data", data)));
        }
        return Reply.notFound();
    }

    // region Products

    /** One local day with its daytime (6:00-18:00) and nighttime (18:00-6:00) parts. */
    private static JSONObject daily(JSONObject place, double lat, double lon, long epochDay,
                                    boolean worded) throws JSONException {
        Day day = day(place, lat, epochDay);
        Day next = day(place, lat, epochDay + 1);
        long begin = epochDay * DAY - offset(lon);
        return new JSONObject()
                .put("valid_begin", date(begin))
                .put("valid_end", date(begin + DAY))
                .put("daytime", part(begin + 6 * HOUR, day.high, day.dayPop, day.wind, true,
                        worded))
                .put("nighttime", part(begin + 18 * HOUR, next.low, day.nightPop, day.wind,
                        false, worded));
    }

    private static JSONObject part(long begin, double temperature, double pop, double wind,
                                   boolean daytime, boolean worded) throws JSONException {
        long degrees = Math.round(temperature);
        int code = code(pop, temperature, wind, -1);
        String name = name(code, daytime);
        String text = name;
        if (code >= 6 && code <= 11) {
            text = percent(pop) >= 60 ? name + " Likely" : "Chance " + name;
        }
        JSONObject part = new JSONObject()
                .put("valid_begin", date(begin))
                .put("valid_end", date(begin + 12 * HOUR))
                .put("temperature", dv(degrees, "F"))
                .put("precip_probability", dv(percent(pop), "%"))
                .put("weather_code", weatherCode(code, daytime))
                .put("text", text);
        if (worded) {
            // e.g. "Rain likely. High near 71. Chance of precipitation is 60%."
            String sentence = name.substring(0, 1) + name.substring(1).toLowerCase(Locale.US);
            if (code >= 6 && code <= 11) {
                sentence = percent(pop) >= 60 ? sentence + " likely"
                        : "Chance of " + name.toLowerCase(Locale.US);
            }
            sentence += daytime ? ". High near " + degrees + "." : ". Low around " + degrees + ".";
            if (percent(pop) >= 20) {
                sentence += " Chance of precipitation is " + percent(pop) + "%.";
            }
            part.put("description", sentence);
        }
        return part;
    }

    /** The last hourly report (at :53) before now, with its METAR text. */
    static JSONObject observation(JSONObject place, double lat, double lon, long now)
            throws JSONException {
        long time = (now - 53 * MINUTE) / HOUR * HOUR + 53 * MINUTE;
        Conditions c = at(place, lat, lon, time);
        double wetness = place.getDouble("wetness");
        Random random = new Random((key(place) + "|" + time).hashCode());
        double dewPoint = c.temperature - (4 + 24 * (1 - wetness) * (1 - c.pop));
        int cover = (int) Math.min(100, Math.round(c.pop * 200 + 5));
        double visibility = c.code == 5 ? 400
                : c.code >= 6 && c.code <= 11 ? Math.round(16093 * (1 - 0.7 * c.pop)) : 16093;
        double pressure = round(1016 - 18 * c.pop + 4 * (random.nextDouble() - 0.5), 1);

        String id = "K" + (place.getString("city").toUpperCase(Locale.US).replaceAll("[^A-Z]", "")
                + "XXX").substring(0, 3);
        String sky = cover < 6 ? "CLR" : cover < 25 ? "FEW050" : cover < 50 ? "SCT040"
                : cover < 88 ? "BKN035" : "OVC025";
        long miles = Math.round(visibility / 1609.344);
        String metar = String.format(Locale.US, "%s %sZ %03d%02dKT %sSM %s%s %s/%s A%04d", id,
                METAR_TIME.format(Instant.ofEpochMilli(time)),
                Math.round(c.direction), Math.round(c.wind * 0.868976),
                miles < 1 ? "1/4" : Long.toString(Math.min(miles, 10)),
                c.code < METAR_WEATHER.length ? METAR_WEATHER[c.code] : "", sky,
                celsius(c.temperature), celsius(dewPoint), Math.round(pressure * 2.953));
        return new JSONObject()
                .put("issuetime", date(time))
                .put("station", new JSONObject()
                        .put("id", id)
                        .put("name", place.getString("city")))
                .put("temperature", dv(Math.round(c.temperature), "F"))
                .put("dew_point", dv(Math.round(dewPoint), "F"))
                .put("wind", new JSONObject()
                        .put("speed", dv(Math.round(c.wind), "mph"))
                        .put("direction", dv(c.direction, "deg")))
                .put("cloud_cover", dv(cover, "%"))
                .put("visibility", dv(visibility, "m"))
                .put("pressure", dv(pressure, "hPa"))
                .put("weather_code", weatherCode(c.code, c.daylight))
                .put("daylight", c.daylight)
                .put("raw_metar", metar);
    }

    /** Today's sun events at the point; those the sun does not reach are left out. */
    private static JSONObject sun(double lat, double lon, long now) throws JSONException {
        double[] events = sunEvents(localDay(now, lon), lat, lon);
        String type = !Double.isNaN(events[1]) ? "regular"
                : sunriseCos(lat, events[5], -0.833) > 1 ? "polar_night" : "polar_day";
        JSONObject sun = new JSONObject().put("type", type);
        String[] names = {"noon", "rise", "set", "dawn", "dusk"};
        for (int i = 0; i < names.length; i++) {
            if (!Double.isNaN(events[i])) {
                sun.put(names[i], date((long) events[i]));
            }
        }
        return sun;
    }

    /** The moon's age in the synodic month gives its phase, lit part and next new moon. */
    private static JSONObject moon(long now) throws JSONException {
        double months = (now - NEW_MOON) / (SYNODIC_DAYS * DAY);
        double age = months - Math.floor(months);
        long nextNew = NEW_MOON + (long) ((Math.floor(months) + 1) * SYNODIC_DAYS * DAY);
        return new JSONObject()
                .put("phase", MOON_PHASES[(int) Math.floor(age * 8 + 0.5) % 8])
                .put("illuminated", dv(Math.round((1 - Math.cos(2 * Math.PI * age)) / 2 * 100),
                        "%"))
                .put("new_moon", date(nextNew));
    }

    // endregion

    // region Weather

    /**
     * The place's weather on a local day: the season (by day of year and hemisphere) moves the
     * normals, a hash of place and day varies them.
     */
    private static Day day(JSONObject place, double lat, long epochDay) throws JSONException {
        Random random = new Random((key(place) + "|" + epochDay).hashCode());
        int dayOfYear = LocalDate.ofEpochDay(epochDay).getDayOfYear();
        // Warmest around 19 July in the north, 17 January in the south.
        double season = Math.cos(2 * Math.PI * (dayOfYear - (lat >= 0 ? 200 : 17)) / 365.25)
                * place.getDouble("season_swing");
        double wetness = place.getDouble("wetness");
        double anomaly = (random.nextDouble() - 0.5) * 14;
        Day day = new Day();
        day.dayPop = Math.min(1, random.nextDouble() * 2 * wetness);
        day.nightPop = Math.min(1, random.nextDouble() * 1.6 * wetness);
        // Wet days are cooler.
        day.high = place.getDouble("normal_high") + season + anomaly - 6 * day.dayPop;
        day.low = place.getDouble("normal_low") + season + 0.7 * anomaly
                + 4 * (random.nextDouble() - 0.5);
        double gust = random.nextDouble();
        day.wind = 4 + 20 * gust * gust;
        day.direction = Math.floor(random.nextDouble() * 36) * 10;
        return day;
    }

    /**
     * The weather at a time: temperature on a cosine curve from the morning low (6:00) to the
     * high (15:00) and on to the next morning's low; the chance of precipitation of that part of
     * the day, varied per hour; wind strongest in the afternoon.
     */
    private static Conditions at(JSONObject place, double lat, double lon, long millis)
            throws JSONException {
        long local = millis + offset(lon);
        long epochDay = Math.floorDiv(local, DAY);
        double hour = (double) Math.floorMod(local, DAY) / HOUR;
        Day today = day(place, lat, epochDay);
        Conditions c = new Conditions();
        double partPop;
        if (hour < 6) {
            Day yesterday = day(place, lat, epochDay - 1);
            c.temperature = between(yesterday.high, today.low, (hour + 9) / 15);
            partPop = yesterday.nightPop;
        } else if (hour < 15) {
            c.temperature = between(today.low, today.high, (hour - 6) / 9);
            partPop = today.dayPop;
        } else {
            c.temperature = between(today.high, day(place, lat, epochDay + 1).low,
                    (hour - 15) / 15);
            partPop = hour < 18 ? today.dayPop : today.nightPop;
        }
        Random random = new Random((key(place) + "|" + millis / HOUR).hashCode());
        c.pop = Math.max(0, Math.min(1, partPop + 0.2 * (random.nextDouble() - 0.5)));
        c.wind = today.wind * (0.75 + 0.25 * (1 - Math.cos(2 * Math.PI * (hour - 3) / 24)));
        c.direction = today.direction;
        double[] sun = sunEvents(epochDay, lat, lon);
        if (Double.isNaN(sun[1])) {
            c.daylight = sunriseCos(lat, sun[5], -0.833) < -1;
        } else {
            c.daylight = sun[1] <= millis + 30 * MINUTE && millis + 30 * MINUTE < sun[2];
        }
        c.code = code(c.pop, c.temperature, c.wind, hour);
        return c;
    }

    /** The weather code for a chance of precipitation, a temperature, wind and local hour. */
    private static int code(double pop, double temperature, double wind, double hour) {
        if (pop >= 0.6) {
            return temperature <= 32 ? 10 : temperature <= 36 ? 11 : temperature >= 75 ? 9 : 7;
        }
        if (pop >= 0.4) {
            return temperature <= 32 ? 10 : temperature < 55 ? 6 : 8;
        }
        if (wind >= 25) {
            return 12;
        }
        if (pop >= 0.3) {
            // Foggy mornings.
            return hour >= 5 && hour < 9 ? 5 : 4;
        }
        return pop >= 0.2 ? 3 : pop >= 0.1 ? 2 : 1;
    }

    private static String name(int code, boolean daylight) {
        return code == 1 && daylight ? "Sunny" : WEATHER[code];
    }

    private static JSONObject weatherCode(int code, boolean daylight) throws JSONException {
        return new JSONObject().put("value", Integer.toString(code)).put("text", name(code, daylight));
    }

    /** From a to b as f goes 0..1, eased at both ends. */
    private static double between(double a, double b, double f) {
        return a + (b - a) * (1 - Math.cos(Math.PI * f)) / 2;
    }

    // endregion

    // region Sun

    /**
     * Noon, rise, set, dawn and dusk (epoch millis; NaN when the sun does not reach the altitude)
     * of a local day by the sunrise equation, and the sun's declination (radians) at index 5.
     */
    private static double[] sunEvents(long epochDay, double lat, double lon) {
        // Days since 2000-01-01 (epoch day 10957), at the point's mean solar noon.
        double jStar = epochDay - 10957 - lon / 360;
        double m = Math.toRadians((357.5291 + 0.98560028 * jStar) % 360);
        double c = 1.9148 * Math.sin(m) + 0.02 * Math.sin(2 * m) + 0.0003 * Math.sin(3 * m);
        double lambda = Math.toRadians((Math.toDegrees(m) + c + 180 + 102.9372) % 360);
        double transit = 2451545.0 + jStar + 0.0053 * Math.sin(m) - 0.0069 * Math.sin(2 * lambda);
        double declination = Math.asin(Math.sin(lambda) * Math.sin(Math.toRadians(23.4397)));
        double rise = hourAngle(lat, declination, -0.833);
        double twilight = hourAngle(lat, declination, -6);
        return new double[] {millis(transit), millis(transit - rise), millis(transit + rise),
                millis(transit - twilight), millis(transit + twilight), declination};
    }

    /** The cosine of the hour angle at which the sun is at the altitude (degrees). */
    private static double sunriseCos(double lat, double declination, double altitude) {
        double phi = Math.toRadians(lat);
        return (Math.sin(Math.toRadians(altitude)) - Math.sin(phi) * Math.sin(declination))
                / (Math.cos(phi) * Math.cos(declination));
    }

    /** That hour angle as a fraction of a day; NaN when the sun does not reach the altitude. */
    private static double hourAngle(double lat, double declination, double altitude) {
        double cos = sunriseCos(lat, declination, altitude);
        return Math.abs(cos) > 1 ? Double.NaN : Math.toDegrees(Math.acos(cos)) / 360;
    }

    /** Julian date to epoch millis. */
    private static double millis(double julianDate) {
        return (julianDate - 2440587.5) * DAY;
    }

    // endregion

    // region Helpers

    private static long offset(double lon) {
        return Math.round(lon / 15) * HOUR;
    }

    /** The epoch day of the point's local date at the time. */
    private static long localDay(long millis, double lon) {
        return Math.floorDiv(millis + offset(lon), DAY);
    }

    private static String key(JSONObject place) throws JSONException {
        return place.getString("city") + "|" + place.optString("state") + "|"
                + place.getString("country");
    }

    /** A positive count, or 0 when missing or not a number. */
    private static int count(String text) {
        try {
            return text == null ? 0 : Math.max(0, Integer.parseInt(text.trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A chance 0..1 as a percentage in tens. */
    private static long percent(double chance) {
        return Math.round(chance * 10) * 10;
    }

    private static String celsius(double fahrenheit) {
        long c = Math.round((fahrenheit - 32) * 5 / 9);
        return c < 0 ? String.format(Locale.US, "M%02d", -c) : String.format(Locale.US, "%02d", c);
    }

    // endregion
}
