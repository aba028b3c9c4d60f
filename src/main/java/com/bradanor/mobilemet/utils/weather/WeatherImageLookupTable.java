/*
 * Maps numeric weather codes to sets of drawable resource ids that are read from the wxcodes XML
 * resource. load starts a background task that parses each "wx" element into per-slot ids, stores
 * them in one shared static table, then marks the table loaded and wakes any waiting threads.
 * Lookups through get block until that load has finished, and fall back to a default id set when a
 * code is 0, unknown, or the wait is interrupted. load must therefore be called before get for any
 * non-zero code, or the caller waits indefinitely.
 */
package com.bradanor.mobilemet.utils.weather;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.sybemex.forecastsdk.controllers.ApplicationContextManager;
import com.sybemex.forecastsdk.utils.Logger;
import com.wsil.android.weather.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class WeatherImageLookupTable {
    /**
     * Shared by every caller, filled once by load and read by get; its own monitor guards the
     * loaded flag.
     */
    private static ImageIdTable cache = new ImageIdTable();
    /**
     * Returned for any code the table cannot resolve.
     */
    private static WeatherImageIds defaultIds = new WeatherImageIds();

    /**
     * Constant names must match the XML child tag names exactly, because parseEntry maps a tag
     * with valueOf; the ordinal indexes ParsedEntry.slotIds.
     */
    private enum ImageSlot {
        day,
        night,
        dayinv,
        nightinv,
        bgday,
        bgnight,
        pday,
        pnight
    }

    private static class ParsedEntry {
        /**
         * One resource id per slot, indexed by ordinal; slots with no tag in the XML keep Java's
         * default of 0.
         */
        public final int[] slotIds = new int[ImageSlot.values().length];

        ParsedEntry() {
        }

        public int getSlotId(ImageSlot slot) {
            return slotIds[slot.ordinal()];
        }
    }

    public static class WeatherImageIds {
        public final int dayBackground;
        public final int nightBackground;

        public final int dayStandard;
        public final int nightStandard;

        public final int dayInverse;
        public final int nightInverse;

        public final int dayPhoto;
        public final int nightPhoto;

        /**
         * A slot missing from the XML, or whose drawable name did not resolve, comes through as 0.
         */
        public WeatherImageIds(WeatherImageLookupTable.ParsedEntry p) {
            dayBackground = p.getSlotId(ImageSlot.bgday);
            nightBackground = p.getSlotId(ImageSlot.bgnight);

            dayStandard = p.getSlotId(ImageSlot.day);
            nightStandard = p.getSlotId(ImageSlot.night);

            dayInverse = p.getSlotId(ImageSlot.dayinv);
            nightInverse = p.getSlotId(ImageSlot.nightinv);

            dayPhoto = p.getSlotId(ImageSlot.pday);
            nightPhoto = p.getSlotId(ImageSlot.pnight);
        }

        /**
         * Backgrounds and photos get real default drawables, while standard and inverse icons are
         * -1, so callers must check for it before using them.
         */
        public WeatherImageIds() {
            dayBackground = R.drawable.background_default;
            nightBackground = R.drawable.background_default;

            dayStandard = -1;
            nightStandard = -1;

            dayInverse = -1;
            nightInverse = -1;

            dayPhoto = R.drawable.img_default;
            nightPhoto = R.drawable.img_default;
        }
    }

    static class ImageIdTable extends SparseArray<WeatherImageIds> {
        private boolean loaded = false;

        /**
         * notifyAll releases every thread blocked in get; it runs under the same monitor as get's
         * wait loop.
         */
        private synchronized void finishLoad() {
            loaded = true;

            this.notifyAll();
        }

        /**
         * Starts at the current "wx" start tag and consumes events up to its matching end tag,
         * remembering the most recent start-tag name so the following text event can be assigned
         * to that slot.
         */
        private WeatherImageLookupTable.ParsedEntry parseEntry(XmlResourceParser parser, Resources resources, String packageName) throws XmlPullParserException, IOException {
            WeatherImageLookupTable.ParsedEntry entry = new WeatherImageLookupTable.ParsedEntry();
            String tag = "";

            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (eventType == XmlPullParser.END_TAG) {
                    String endTag = parser.getName();

                    if (endTag.equals("wx"))
                        return entry;

                    // Cleared so text after a closing tag is not attributed to the element that
                    // just closed; such text then hits the unknown-tag branch.
                    tag = "";
                } else if (eventType == XmlPullParser.TEXT) {
                    // "desc" text is descriptive only and is skipped without a warning.
                    if (!tag.equals("desc")) {
                        try {
                            WeatherImageLookupTable.ImageSlot slot = WeatherImageLookupTable.ImageSlot.valueOf(tag);
                            String imageName = parser.getText();
                            // getIdentifier returns 0 for an unknown name; the 0 is still stored
                            // after logging.
                            int resID = resources.getIdentifier(imageName, "drawable", packageName);

                            if (resID == 0)
                                Logger.eLog("BaronWx:Codes", String.format("Could not find %1$s", imageName), ApplicationContextManager.getInstance().getAppContext());

                            entry.slotIds[slot.ordinal()] = resID;
                        } catch (IllegalArgumentException e) {
                            Logger.wLog("BaronWx:Codes", String.format("Unknown tag %1$s", tag), ApplicationContextManager.getInstance().getAppContext());
                        }
                    }
                }
            }

            // Reached only if the document ends before the closing "wx" tag.
            return entry;
        }

        public synchronized boolean isLoaded() {
            return loaded;
        }

        /**
         * Parses synchronously on the calling thread; the static load wraps it in a background
         * task.
         */
        public void load(Resources resources, String packageName) {
            XmlResourceParser parser = resources.getXml(R.xml.wxcodes);

            try {
                // Moves off the initial START_DOCUMENT event before the loop reads the event type.
                parser.next();

                for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                    if (eventType == XmlPullParser.START_TAG) {
                        String tagName = parser.getName();

                        if (tagName.equals("wx")) {
                            // A missing or non-numeric code attribute yields -1; the entry is
                            // still parsed so the parser skips past it, but is then dropped.
                            int code = parser.getAttributeIntValue(null, "code", -1);
                            // Returns with the parser on the "wx" end tag, so the loop's next()
                            // continues with the following element.
                            WeatherImageLookupTable.ParsedEntry parsed_entry = parseEntry(parser, resources, packageName);

                            // A repeated code overwrites the earlier entry, so the last one in the
                            // file wins.
                            if (code != -1)
                                this.put(code, new WeatherImageLookupTable.WeatherImageIds(parsed_entry));
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure stops parsing, but entries already put remain in the table.
                Logger.eLog("BaronWx:Codes", "Can't read wxcodes.xml: " + e.toString(), ApplicationContextManager.getInstance().getAppContext());
            } finally {
                parser.close();
                // In finally so blocked readers are released even when parsing fails.
                finishLoad();
            }
        }

        @Override
        public synchronized WeatherImageLookupTable.WeatherImageIds get(int key) {
            // Code 0 returns at once without waiting for the load.
            if (key == 0)
                return null;

            try {
                // Looping rather than waiting once re-checks the flag after every wake-up.
                while (!loaded)
                    this.wait();

                return super.get(key);
            } catch (InterruptedException e) {
                // An interrupted wait returns null, which the static get turns into the defaults.
                return null;
            }
        }
    }

    /**
     * May block until loading completes; a null from the table (code 0, unknown code, or
     * interrupt) becomes defaultIds. For example, get(0) returns defaultIds immediately.
     */
    public static WeatherImageIds get(int baronID) {
        WeatherImageIds ids = cache.get(baronID);

        if (ids == null)
            return defaultIds;

        return ids;
    }

    public static boolean isLoaded() {
        return cache.isLoaded();
    }

    /**
     * Returns immediately; parsing happens on an AsyncTask worker thread.
     */
    public static void load(final Resources resources, final String packageName) {
        AsyncTask<Void, Void, WeatherImageLookupTable.ImageIdTable> task = new AsyncTask<Void, Void, WeatherImageLookupTable.ImageIdTable>() {
            @Override
            protected WeatherImageLookupTable.ImageIdTable doInBackground(Void... params) {
                cache.load(resources, packageName);
                return cache;
            }

            @Override
            protected void onPostExecute(WeatherImageLookupTable.ImageIdTable result) {
                // Runs on the main thread after doInBackground; it only logs.
                Logger.iLog("BaronWx:Codes", "Finished loading table", ApplicationContextManager.getInstance().getAppContext());
            }
        };

        Logger.iLog("BaronWx:Codes", "Loading lookup table", ApplicationContextManager.getInstance().getAppContext());
        task.execute();
    }
}
