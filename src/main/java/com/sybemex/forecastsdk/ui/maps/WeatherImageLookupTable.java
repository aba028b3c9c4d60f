package com.sybemex.forecastsdk.ui.maps;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.utils.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Code to map numeric weather codes to images
 *
 * Weather images differ by time of day, to denote either night or day. Additionally, two
 * variants of icons are provided (standard and inverse). In addition to the icons,
 * a background image and larger photo suggestive of the weather are loaded.
 *
 * Since this makes a large number of images and IDs to keep track of, this encapsulates
 * all that into a single class. Call get() (passing in the weather code of interest)
 * to retrieve the images relevant to that weather code.
 *
 * Note that the get() call is thread safe and waits until the table has been loaded,
 * but for performance reasons updating the UI is still best done from the main thread.
 */
@SuppressWarnings(value = "WeakerAccess")
public class WeatherImageLookupTable {
    private static final String TAG = "BaronWx:Codes";

    /**
     * Shared by every caller; load() fills this single instance in place.
     */
    private static WeatherImageTable table = new WeatherImageTable();
    private static WeatherImageIds defaultEntry = new WeatherImageIds();

    /**
     * Waits until load() has finished, so load() must have been started or the caller blocks
     * indefinitely. Code 0, unknown codes and an interrupted wait all yield the default entry.
     */
    public static WeatherImageIds get(int code) {
        WeatherImageIds entry = table.get(code);
        return (entry == null ? defaultEntry : entry);
    }

    public static boolean isLoaded() {
        return table.isLoaded();
    }

    // Loads all the weather image IDs in the background
    public static void load(final Resources res, final String pkgname) {

        // The table is filled on a background thread; onPostExecute only logs on the main thread.
        AsyncTask<Void,Void,WeatherImageTable> task = new AsyncTask<Void, Void, WeatherImageTable>() {

            @Override
            protected WeatherImageTable doInBackground(Void... nothing) {
                table.load(res, pkgname);
                return WeatherImageLookupTable.table;
            }

            @Override
            protected void onPostExecute(WeatherImageTable ignored) {
                Logger.iLog(TAG, "Finished loading table", null);
            }
        };

        Logger.iLog(TAG, "Loading lookup table", null);
        task.execute();
    }

    // This is for internal use. Use WeatherImageLookupTable.get() instead.
    static class WeatherImageTable extends SparseArray<WeatherImageIds> {

        private boolean loaded = false;

        /**
         * Called from finally, so waiting get() calls are released even when wxcodes.xml fails to
         * parse. Codes not read by then get the default entry.
         */
        private synchronized void finishLoad() {
            loaded = true;
            notifyAll();
        }

        /**
         * Expects the parser on a <wx> start tag and consumes up to its closing tag, so the
         * caller's loop resumes after this entry. Tags missing from an entry leave their slot at
         * 0.
         */
        private Entry parseEntry(XmlResourceParser parser, Resources res, String pkgname) throws XmlPullParserException, IOException {

            Entry entry = new Entry();
            String name = "";

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {

                if (eventType == XmlPullParser.START_TAG)
                    name = parser.getName();
                else if (eventType == XmlPullParser.END_TAG) {
                    // Clearing the name after any other closing tag keeps text outside a child
                    // element from being read as that element's drawable.
                    name = parser.getName();
                    if (name.equals("wx"))
                        // We've found the end of this entry
                        return (entry);
                    else
                        name = "";
                }
                else if ((eventType == XmlPullParser.TEXT) && !name.equals("desc")) {
                    // "desc" text is a description, not a drawable name. Tags.valueOf matches
                    // element names exactly, so an unknown name throws and is only logged.
                    try {
                        Tags t = Tags.valueOf(name);
                        String drawable = parser.getText();
                        int resId = res.getIdentifier(drawable, "drawable", pkgname);
                        // getIdentifier returns 0 for a missing drawable. The 0 is still stored,
                        // so that slot reads 0 rather than the default entry's -1.
                        if (resId == 0)
                            Logger.eLog(TAG, String.format("Could not find %1$s", drawable), null);

                        entry.values[t.ordinal()] = resId;
                    } catch(IllegalArgumentException e) {
                        Logger.wLog(TAG, String.format("Unknown tag %1$s", name), null);
                    }
                }
                eventType = parser.next();
            }

            return (entry);
        }

        public synchronized boolean isLoaded() {return loaded;}
        public void load(Resources res, String pkgname) {
            XmlResourceParser parser = res.getXml(R.xml.wxcodes);

            try {
                // Moves past START_DOCUMENT to the first real event.
                parser.next();

                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {

                    if ((eventType == XmlPullParser.START_TAG) && (parser.getName().equals("wx"))) {
                        // A <wx> without a numeric code is still consumed by parseEntry but not
                        // stored. A repeated code replaces the earlier entry.
                        int wxcode = parser.getAttributeIntValue(null, "code", -1);
                        Entry entry = parseEntry(parser, res, pkgname);
                        if (wxcode != -1)
                            put(wxcode, new WeatherImageIds(entry));
                    }

                    eventType = parser.next();
                }

            } catch(Exception e) {
                Logger.eLog(TAG, "Can't read wxcodes.xml: " + e.toString(), null);
            } finally {
                parser.close();
                finishLoad();
            }
        }

        @Override
        public synchronized WeatherImageIds get(int code) {

// The purpose of this override is to ensure that the load mechanism
// is completed before the class attempts to serve data.

            if (code == 0) return (null);

            // wait() releases the lock so finishLoad() can set loaded. The puts made in load()
            // before that synchronized call are visible here once loaded is true.
            try {
                while (!loaded)
                    wait();

                return (super.get(code));
            } catch (InterruptedException ignored) {
                return (null);
            }
        }

    }

// Individual tag names found in the wxcodes.xml file
// Note that the case and spelling must match
    private enum Tags { day, night, dayinv, nightinv, bgday, bgnight, pday, pnight }


    // This maps each tag in the Tags enum to an int value. For example, encountering
    // the "bgday" tag in a <wx> block'll result in an entry in the entry.values array,
    // slot Tags.bgday, into which will be placed the resource ID of background image
    // for the numeric code.
    private static class Entry {
        // This must be allocated as many elements as there are entries in the Tags enum
        public final int[] values = new int[Tags.values().length];
        /**
         * Slots are indexed by ordinal, so the enum order may change freely, but Tags names must
         * match the XML element names exactly.
         */
        public int get(Tags t) { return values[t.ordinal()]; }
    }

    // This encapsulates the image IDs used for a single weather code
    public static class WeatherImageIds {
        public final int dayBackground, nightBackground;
        public final int dayStandard, nightStandard;
        public final int dayInverse, nightInverse;
        public final int dayPhoto, nightPhoto;

        public WeatherImageIds(Entry entry) {
            dayBackground = entry.get(Tags.bgday);
            nightBackground = entry.get(Tags.bgnight);
            dayStandard = entry.get(Tags.day);
            nightStandard = entry.get(Tags.night);
            dayInverse = entry.get(Tags.dayinv);
            nightInverse = entry.get(Tags.nightinv);
            dayPhoto = entry.get(Tags.pday);
            nightPhoto = entry.get(Tags.pnight);
        }

        // Creates the default entry: default background and photo, -1 for all icons
        public WeatherImageIds() {
         // The background images get the default background
            dayBackground = R.drawable.background_default;
            nightBackground = dayBackground;
            // Icons are -1 while backgrounds and photos fall back to default drawables. This entry
            // serves code 0 and every code missing from the table.
            dayStandard = -1;
            nightStandard = -1;
            dayInverse = -1;
            nightInverse = -1;
         // Conversely, we do get a default photo (an actual photo) for -1
            dayPhoto = R.drawable.img_default;
            nightPhoto = dayPhoto;
        }
    }
}
