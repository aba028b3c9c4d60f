/*
 * Holds a shared Gson setup and plain model classes whose public fields mirror the web API's JSON,
 * so gson can fill them from replies and write UploadInfo out when sending. The one custom adapter
 * turns time strings into XmlDate. Time fields are typed XmlDate rather than Date so that only
 * they get the GMT parsing.
 */
package com.bradanor.webapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonParseException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The JSON the web API sends and takes, as Gson reads and writes it. Field names are the API's.
 */
public class BaronTextProducts {
    /**
     * Reads the API's times, "yyyy-MM-dd'T'HH:mm:ss'Z'" in GMT, into XmlDate fields.
     */
    public static Gson gson = new GsonBuilder()
            .registerTypeAdapter(XmlDate.class, (JsonDeserializer<XmlDate>) (json, type, context) -> {
                // A new format is made on each call, since SimpleDateFormat keeps parse state and
                // one shared instance would not hold up under concurrent parses.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                // The 'Z' in the pattern is matched as a literal, not read as a zone, so without
                // GMT here the device's own zone would shift every parsed time.
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                try {
                    return new XmlDate(format.parse(json.getAsString()).getTime());
                } catch (ParseException e) {
                    // Rethrown as Gson's exception so that a badly formed time fails the whole
                    // fromJson call, the way other malformed JSON does.
                    throw new JsonParseException(e);
                }
            })
            .create();

    public static class XmlDate extends Date {
        public XmlDate(long time) {
            super(time);
        }
    }

    public static class Val {
        public float value;
        public String units;
    }

    public static class TemperatureVal extends Val {
        /**
         * Like the other numeric fields, this stays 0 when the reply leaves it out.
         */
        public float dew_point;
        public float heat_index;
        public float wind_chill;
    }

    public static class WindVal {
        public float speed;
        public int dir;
        public String speed_units;
    }

    public static class Metar {
        public static class Report {
            public boolean daylight;
            public TemperatureVal temperature;
            public Val relative_humidity;
            public Val pressure;
            public Val visibility;
            public XmlDate issuetime;
            public WeatherCode weather_code;
            public WindVal wind;
        }

        public static class WeatherCode {
            public String text;
            public String value;
        }
    }

    public static class NDFDHourly {
        public static class Report {
            public Val relative_humidity;
            public WindVal wind;
        }
    }

    public static class GeocodeLookupResult {
        public Geocode geocode;

        public static class Geocode {
            public Entry[] data;
        }

        public static class Entry {
            public String city;
            public String state;
            public String street;
            public String postal;
            public String country;
            /** Longitude, then latitude. */
            public double[] coordinates;
        }
    }

    public static class UploadInfo {
        public String text;
        public Author author;
        /** Longitude, then latitude. */
        public double[] coordinates;

        public static class Author {
            public String name;
            public String email;

            /**
             * The app builds this object rather than reading it, so unlike the other classes it
             * takes its values in a constructor.
             */
            public Author(String name, String email) {
                this.name = name;
                this.email = email;
            }
        }
    }

    public static class UploadResult {
        /**
         * The nesting matches the reply's object.content.original.url path, and that url is the
         * only part modelled.
         */
        public UploadObject object;

        public static class UploadObject {
            public Content content;
        }

        public static class Content {
            public Original original;
        }

        public static class Original {
            public String url;
        }
    }
}
