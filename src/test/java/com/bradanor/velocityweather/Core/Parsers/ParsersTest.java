/*
 * Feeds JSON fixtures loaded by FileHelper straight into each parser and checks the models that
 * come out, with no network involved. The tropical parsers receive the array under the "data" key
 * of their fixture section, found through JsonHelper.recursiveArrayForKey. Storm vectors get a
 * plain "data" array, and the astronomy and aviation parsers get a JSONObject. Each test pins down
 * both the fields that are kept and the rule for dropping input: entries missing a required value
 * are left out of arrays, and the astronomy parsers return null for a malformed object instead of
 * throwing. SEP_1_NOON is the epoch-millisecond instant that the fixtures' timestamps are expected
 * to parse to.
 */
package com.bradanor.velocityweather.Core.Parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bradanor.velocityweather.Core.Models.Astronomy.MoonEventArray;
import com.bradanor.velocityweather.Core.Models.Astronomy.MoonPhase;
import com.bradanor.velocityweather.Core.Models.Astronomy.SunEvents;
import com.bradanor.velocityweather.Core.Models.Astronomy.SunPosition;
import com.bradanor.velocityweather.Core.Models.Aviation.Airport;
import com.bradanor.velocityweather.Core.Models.Aviation.SIGWX;
import com.bradanor.velocityweather.Core.Models.Aviation.VolcanicEruption;
import com.bradanor.velocityweather.Core.Models.Aviation.WindsAndTemperaturesAloft;
import com.bradanor.velocityweather.Core.Models.StormVectors.StormVector;
import com.bradanor.velocityweather.Core.Models.StormVectors.StormVectorArray;
import com.bradanor.velocityweather.Core.Models.Tropical.HurricaneHunter;
import com.bradanor.velocityweather.Core.Models.Tropical.HurricaneHunterArray;
import com.bradanor.velocityweather.Core.Models.Tropical.HurricaneHunterPoint;
import com.bradanor.velocityweather.Core.Models.Tropical.SpaghettiPlotArray;
import com.bradanor.velocityweather.Core.Models.Tropical.TropicalConeForecast;
import com.bradanor.velocityweather.Core.Models.Tropical.TropicalConeForecastArray;
import com.bradanor.velocityweather.Core.Models.Tropical.TropicalHistoryArray;
import com.bradanor.velocityweather.Core.Parsers.Astronomy.MoonEventParser;
import com.bradanor.velocityweather.Core.Parsers.Astronomy.MoonPhaseParser;
import com.bradanor.velocityweather.Core.Parsers.Astronomy.SunEventsParser;
import com.bradanor.velocityweather.Core.Parsers.Astronomy.SunPositionParser;
import com.bradanor.velocityweather.Core.Parsers.Aviation.AirportParser;
import com.bradanor.velocityweather.Core.Parsers.Aviation.SIGWXIParser;
import com.bradanor.velocityweather.Core.Parsers.Aviation.VolcanicEruptionParser;
import com.bradanor.velocityweather.Core.Parsers.Aviation.WindsAndTemperaturesAloftParser;
import com.bradanor.velocityweather.Core.Parsers.StormVectors.StormVectorParser;
import com.bradanor.velocityweather.Core.Parsers.Tropical.HurricaneHunterParser;
import com.bradanor.velocityweather.Core.Parsers.Tropical.SpaghettiPlotParser;
import com.bradanor.velocityweather.Core.Parsers.Tropical.TropicalCycloneConeParser;
import com.bradanor.velocityweather.Core.Parsers.Tropical.TropicalCycloneHistoryParser;
import com.bradanor.velocityweather.Utilities.FileHelper;
import com.bradanor.velocityweather.Utilities.JsonHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The parsers as a library caller uses them: the data API's JSON in, models out.
 */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {
    /**
     * Compared against Date.getTime(), so the parsers must turn fixture times into exactly this
     * instant, with no zone shift.
     */
    private static final long SEP_1_NOON = 1788264000000L; // 2026-09-01T12:00:00Z

    /**
     * JUnit creates a new instance for each test method, so every test reads freshly loaded JSON
     * that no other test could have changed.
     */
    private final JSONObject tropical = FileHelper.getJSONDataFromFile("data/tropical.json");
    private final JSONObject astronomy = FileHelper.getJSONDataFromFile("data/astronomy.json");
    private final JSONObject aviation = FileHelper.getJSONDataFromFile("data/aviation.json");

    @Test
    public void hurricaneHuntersDropAnItemWithoutAircraftAndABadPoint() {
        // The parser receives only the array under the section's data key, not the surrounding
        // section object.
        HurricaneHunterArray hunters = new HurricaneHunterParser().parse(
                JsonHelper.recursiveArrayForKey(tropical.optJSONObject("hurricane_hunter"), "data"));

        // Two items survive: the test expects an item without an aircraft id to be dropped, along
        // with a point that fails to parse.
        assertEquals(2, hunters.size());
        HurricaneHunter first = hunters.get(0);
        assertEquals("NOAA2", first.aircraftId);
        // Exactly two points remain on the first hunter's track.
        assertEquals(2, first.points.size());
        HurricaneHunterPoint airplane = first.points.get(0);
        assertEquals(HurricaneHunterPoint.Type.AIRPLANE, airplane.type);
        assertEquals(25.0, airplane.coordinate.latitude, 0);
        assertEquals(-80.0, airplane.coordinate.longitude, 0);
        assertEquals(SEP_1_NOON, airplane.time.getTime());
        assertEquals(40, airplane.windSpeed.getSourceValue(), 0);
        assertEquals(HurricaneHunterPoint.Type.BASE, first.points.get(1).type);
        assertEquals(SEP_1_NOON, first.issueTime.getTime());
        // containsPoint must match a point taken from the hunter's own point list.
        assertTrue(first.containsPoint(airplane));
        // The bounds enclose just the track, not the whole globe.
        assertEquals(24.0, first.bounds.southwest.latitude, 0);
        // Southwest holds the minimums and northeast the maximums of the track, so latitudes run
        // from 24 to 25 and longitudes from -81 to -80.
        assertEquals(25.0, first.bounds.northeast.latitude, 0);
        assertEquals(-81.0, first.bounds.southwest.longitude, 0);
        assertEquals(-80.0, first.bounds.northeast.longitude, 0);
        assertEquals("AF305", hunters.get(1).aircraftId);
        // AF305 has no issue time.
        assertNull(hunters.get(1).issueTime);
    }

    @Test
    public void spaghettiPlotsKeepModelsWithPointsAndDropPlotsWithoutModels() {
        SpaghettiPlotArray plots = new SpaghettiPlotParser().parse(
                JsonHelper.recursiveArrayForKey(tropical.optJSONObject("spaghetti_plot"), "data"));

        // Two plots remain once a plot left with no models has been dropped.
        assertEquals(2, plots.size());
        assertEquals("ALPHA", plots.get(0).name);
        // ALPHA's models without a name or with a color parseColor can't read ("#F00") are dropped.
        assertEquals(2, plots.get(0).models.size());
        // Colors come out as ARGB ints with full alpha, so opaque red is 0xFFFF0000.
        assertEquals(0xFFFF0000, plots.get(0).models.get(0).color);
        assertEquals(2, plots.get(0).models.get(0).points.size());
        // Index 1 is EURO once ALPHA's dropped models are gone.
        assertEquals("EURO", plots.get(0).models.get(1).name);
        assertEquals("BETA", plots.get(1).name);
        // A missing issue time leaves the field null instead of causing the plot to be dropped.
        assertNull(plots.get(1).issueTime);
    }

    @Test
    public void conesAndHistoriesParseTheirPointsAndAreFoundByName() {
        TropicalConeForecastArray cones = new TropicalCycloneConeParser().parse(
                JsonHelper.recursiveArrayForKey(tropical.optJSONObject("cone_forecast"), "data"));
        TropicalHistoryArray histories = new TropicalCycloneHistoryParser().parse(
                JsonHelper.recursiveArrayForKey(tropical.optJSONObject("tropical_history"), "data"));

        assertEquals(2, cones.size());
        // Cones are looked up by storm name, and an unknown name such as DELTA returns null.
        TropicalConeForecast alpha = cones.getTropicalConeForecast("ALPHA");
        assertEquals(2, alpha.points.size());
        // The first point has type 1 and the next has type 2; the type-2 point carries two
        // endPoints.
        assertEquals(1, alpha.points.get(0).type);
        assertEquals(2, alpha.points.get(1).type);
        assertEquals("H1", alpha.points.get(0).classificationId);
        assertEquals(80, alpha.points.get(0).windMaxSustained.getSourceValue(), 0);
        assertEquals(2, alpha.points.get(1).endPoints.size());
        // The cone outline has four polygon vertices.
        assertEquals(4, alpha.polygonPoints.size());
        // The pressure value sits on the cone itself, not on any of its points.
        assertEquals(980, alpha.pressure.getSourceValue(), 0);
        assertNull(cones.getTropicalConeForecast("DELTA"));

        // ZETA's only point lacks its wind, so ZETA is dropped.
        assertEquals(2, histories.size());
        // Histories are looked up by name in the same way as cones.
        assertEquals(2, histories.getTropicalHistory("ALPHA").points.size());
        // EPSILON's first point has type 0, a value the cones do not show.
        assertEquals(0, histories.getTropicalHistory("EPSILON").points.get(0).type);
        assertNull(histories.getTropicalHistory("ZETA"));
    }

    @Test
    public void stormVectorsNeedTheirMovementAndGetALabelAndAFan() throws Exception {
        // Storm vectors come from their own fixture file and are passed in as the plain data
        // array.
        StormVectorArray vectors = new StormVectorParser().parse(
                FileHelper.getJSONDataFromFile("data/storm_vectors.json").getJSONArray("data"));

        // Two vectors remain; going by the test's name, an entry without its movement is dropped.
        assertEquals(2, vectors.size());
        StormVector tornado = vectors.get(0);
        assertEquals("SV1", tornado.id);
        assertEquals(35.4, tornado.coordinate.latitude, 0);
        // A heading of 45 degrees points north-east, which the fan check below relies on.
        assertEquals(45, tornado.heading.getSourceValue(), 0);
        assertEquals(60, tornado.hail.getSourceValue(), 0);
        assertEquals(2.5, tornado.bti, 0);
        // The marker title must include the vector's id.
        assertTrue(tornado.getTitle().contains("SV1"));
        // The fan starts at the storm and reaches north-east, 30 miles in an hour.
        assertEquals(tornado.coordinate, tornado.fan.polygonPoints.get(0));
        // Index 0 is the storm's own position, so only the later vertices are checked.
        for (int i = 1; i < tornado.fan.polygonPoints.size(); i++) {
            // Moving 30 miles at heading 45 gives about 21 miles north, roughly 0.31 degrees of
            // latitude, and 21 miles east, roughly 0.38 degrees of longitude at 35.4 N. The 0.2
            // threshold therefore leaves room for the fan's spread.
            assertTrue(tornado.fan.polygonPoints.get(i).latitude > 35.4 + 0.2);
            assertTrue(tornado.fan.polygonPoints.get(i).longitude > -97.5 + 0.2);
        }
        assertEquals("SV2", vectors.get(1).id);
        assertNull(vectors.get(1).issueTime);
        // Even without an issue time, the second vector still gets its fan.
        assertNotNull(vectors.get(1).fan);
    }

    @Test
    public void astronomyParsersReadKnownTypesAndRejectTheRest() throws Exception {
        // moon_events parses into two events, Rise first and then Transit.
        MoonEventArray events = new MoonEventParser().parse(astronomy.getJSONObject("moon_events"));
        assertEquals(2, events.size());
        assertEquals("Rise", events.get(0).type);
        assertEquals("Transit", events.get(1).type);
        // A moon value that is a number, or an empty object, yields null rather than an empty
        // array.
        assertNull(new MoonEventParser().parse(new JSONObject("{\"moon\": 1}")));
        assertNull(new MoonEventParser().parse(new JSONObject("{\"moon\": {}}")));

        MoonPhase phase = new MoonPhaseParser().parse(astronomy.getJSONObject("moon_phase"));
        assertEquals("Waxing Gibbous", phase.phase);
        assertEquals(78, phase.illuminated.getSourceValue(), 0);
        // Each _bad fixture holds an object the parser rejects, so the result is null.
        assertNull(new MoonPhaseParser().parse(astronomy.getJSONObject("moon_phase_bad")));

        SunEvents sun = new SunEventsParser().parse(astronomy.getJSONObject("sun_events"));
        assertEquals("Regular", sun.type);
        assertNotNull(sun.riseTime);
        assertNotNull(sun.setTime);
        // A missing noon time stays null while the rise and set times still parse.
        assertNull(sun.noonTime);
        assertNull(new SunEventsParser().parse(astronomy.getJSONObject("sun_events_bad")));

        SunPosition position = new SunPositionParser().parse(astronomy.getJSONObject("sun_position"));
        assertEquals(41.5, position.elevation.getSourceValue(), 0);
        assertTrue(position.daylight);
        assertNull(new SunPositionParser().parse(astronomy.getJSONObject("sun_position_bad")));
    }

    @Test
    public void aviationParsersFillTheirBuilders() throws Exception {
        // The parser returns a list whose items are cast to Airport; it is run again on the same
        // array to read the second airport.
        Airport airport = (Airport) new AirportParser().parse(
                aviation.getJSONObject("airports").getJSONArray("data")).get(0);
        assertEquals("KOKC", airport.identifier);
        // type is an Integer, so it is compared boxed; the second airport's type is 3.
        assertEquals(Integer.valueOf(0), airport.type);
        assertEquals("Oklahoma", airport.region);
        assertEquals("OKC", airport.iata);
        assertTrue(airport.scheduledService);
        assertEquals(1295, airport.elevation.getSourceValue(), 0);
        assertEquals(Integer.valueOf(3), ((Airport) new AirportParser().parse(
                aviation.getJSONObject("airports").getJSONArray("data")).get(1)).type);

        SIGWX sigwx = (SIGWX) new SIGWXIParser().parse(aviation.getJSONObject("sigwx"));
        assertEquals("KWBC", sigwx.icaoCode);
        assertEquals(2, sigwx.flightLevels.size());
        // max is an int flight level, and it is 630 for the first level.
        assertEquals(630, sigwx.flightLevels.get(0).max);
        // imageUrl is a URL object, and its toString gives back the fixture's text.
        assertEquals("http://example.org/hi.png", sigwx.flightLevels.get(0).colorForecasts.get(0).imageUrl.toString());

        VolcanicEruption eruption = (VolcanicEruption) new VolcanicEruptionParser().parse(aviation.getJSONObject("volcano"));
        assertEquals("Mount Test", eruption.volcanoName);
        assertEquals(1234, eruption.volcanoNumber);
        assertEquals(60.0, eruption.volcanoCoordinate.latitude, 0);
        assertEquals(3, eruption.observations.get(0).polygon.size());
        assertEquals(2, eruption.forecasts.size());
        assertNotNull(eruption.advisoryEruptionTime);
        // An eruption object with no fields leaves advisoryEruptionTime null instead of throwing.
        assertNull(((VolcanicEruption) new VolcanicEruptionParser().parse(
                new JSONObject("{\"advisory\": {\"eruption\": {}}}"))).advisoryEruptionTime);

        WindsAndTemperaturesAloft winds = (WindsAndTemperaturesAloft) new WindsAndTemperaturesAloftParser()
                .parse(aviation.getJSONObject("winds_aloft"));
        assertEquals("OKC", winds.zoneId);
        assertEquals(2, winds.forecasts.size());
        // validBegin parses to the same instant as SEP_1_NOON.
        assertEquals(SEP_1_NOON, winds.forecasts.get(0).validBegin.getTime());
        assertNotNull(winds.forecasts.get(1).validBegin);
        // The second forecast has a begin but no end, and the missing end stays null.
        assertNull(winds.forecasts.get(1).validEnd);
    }
}
