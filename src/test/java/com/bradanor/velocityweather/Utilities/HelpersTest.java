/*
 * Exercises ProductInstanceHelper, DataValue, NumericPointQuery, ShearMarker, Preconditions and
 * FileHelper through the calls a library user makes. DataValue's metric choice is static and
 * shared, so resetUnits sets it back to imperial after every test. Otherwise each test stands
 * alone.
 */
package com.bradanor.velocityweather.Utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.PointQuery.NumericPointQuery;
import com.bradanor.velocityweather.Core.Models.ProductInstance;
import com.bradanor.velocityweather.Core.Models.ShearMarker;
import com.bradanor.velocityweather.Core.Units;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The data SDK's helpers as a library caller uses them.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @After
    public void resetUnits() {
        // Without this, a test that left metric on would change the expected numbers of any test
        // run after it in the same JVM.
        DataValue.setMetric(false);
    }

    @Test
    public void nearestInstanceIsTheClosestOneWithinTheSpanOrTheOffset() throws ParseException {
        // The first timestamp becomes the instance's date; noon below is taken from t1200.date.
        ProductInstance t1200 = new ProductInstance("2026-09-01T12:00:00Z", "2026-09-01T12:03:00Z");
        ProductInstance t1210 = new ProductInstance("2026-09-01T12:10:00Z", "2026-09-01T12:13:00Z");
        ProductInstance t1240 = new ProductInstance("2026-09-01T12:40:00Z", "2026-09-01T12:43:00Z");
        // Listed out of time order, so the result cannot come from list position; the last
        // assertion checks that the order survives.
        List<ProductInstance> instances = Arrays.asList(t1240, t1200, t1210);
        long noon = t1200.date.getTime();

        // At 12:08, t1210 is 2 minutes away and t1200 is 8, so 12:10 wins.
        assertSame(t1210, ProductInstanceHelper.getNearest(instances, new Date(noon + 8 * 60000), 5));
        // Farther than the offset, but inside the span of instances.
        assertSame(t1240, ProductInstanceHelper.getNearest(instances, new Date(noon + 30 * 60000), 5));
        // Outside the span: within the offset it is found, beyond it not.
        assertSame(t1240, ProductInstanceHelper.getNearest(instances, new Date(noon + 43 * 60000), 5));
        assertNull(ProductInstanceHelper.getNearest(instances, new Date(noon + 50 * 60000), 5));
        assertNull(ProductInstanceHelper.getNearest(instances, new Date(noon - 10 * 60000), 5));
        // The caller's list keeps its order.
        assertSame(t1240, instances.get(0));
    }

    @Test
    public void dataValuesConvertToTheChosenUnitsAndDescribeThemselves() {
        DataValue temperature = DataValue.build(20, "C");
        // 20 × 9/5 + 32 = 68. With metric off, the second unit of getValue is the one used.
        assertEquals(68, temperature.getValue(Units.Celsius, Units.Fahrenheit), 1e-9);
        assertEquals("68\u00B0F", temperature.getDescription(Units.Celsius, Units.Fahrenheit));
        // With metric on, the first unit is used and 20 °C stays 20.
        DataValue.setMetric(true);
        assertEquals(20, temperature.getValue(Units.Celsius, Units.Fahrenheit), 1e-9);
        // 10 m/s × 3.6 = 36 km/h.
        assertEquals(36, DataValue.build(10, "m/s").getValue(Units.KilometerPerHour, Units.MilePerHour), 1e-9);
        // Units of another kind, or unknown ones, leave the value as it came.
        assertEquals(40, DataValue.build(40, "%").getValue(Units.Celsius, Units.Fahrenheit), 0);
        // An unknown unit is written after a space, while a percent sign follows the number
        // directly.
        assertEquals("7 furlongs", DataValue.build(7, "furlongs").getDescription());
        assertEquals("40%", DataValue.build(40, "%").getDescription());
        // NaN makes build return null instead of a DataValue.
        assertNull(DataValue.build(Double.NaN, "C"));
    }

    @Test
    public void pointQueriesAndShearMarkersCompareByValue() throws ParseException {
        NumericPointQuery max = new NumericPointQuery("C39-0x0302-0", DataValue.build(35, "dBZ"), "Max");
        // A label goes before the value with a space; an empty label adds nothing.
        assertEquals("Max 35 dBZ", max.getDescription());
        assertEquals("35 dBZ", new NumericPointQuery("C39-0x0302-0", DataValue.build(35, "dBZ"), "").getDescription());
        // Small values keep their decimals: 0.012 is not rounded away.
        assertEquals("0.012 1/s", new NumericPointQuery("code", DataValue.build(0.012, "1/s")).getDescription());
        assertEquals("0.25 in", new NumericPointQuery("code", DataValue.build(0.25, "in")).getDescription());
        assertEquals(max, new NumericPointQuery("C39-0x0302-0", DataValue.build(35, "dBZ"), "Max"));
        // Equality includes the label: the same code and value without "Max" is not equal.
        assertNotEquals(max, new NumericPointQuery("C39-0x0302-0", DataValue.build(35, "dBZ")));
        // A null value is refused when the query is built.
        assertThrows(NullPointerException.class, () -> new NumericPointQuery("code", null));

        ShearMarker marker = ShearMarker.builder(new LatLng(35, -97)).tilt(2).shear(DataValue.build(0.01, "1/s")).build();
        // Markers built from the same position, tilt and shear are equal; tilt 3 instead of 2 is
        // not.
        assertEquals(marker, ShearMarker.builder(new LatLng(35, -97)).tilt(2).shear(DataValue.build(0.01, "1/s")).build());
        assertNotEquals(marker, ShearMarker.builder(new LatLng(35, -97)).tilt(3).shear(DataValue.build(0.01, "1/s")).build());
        assertEquals(ShearMarker.Instance.builder("2026-09-01T12:00:00Z").build(),
                ShearMarker.Instance.builder("2026-09-01T12:00:00Z").build());
        // A time that cannot be parsed fails at build with a ParseException.
        assertThrows(ParseException.class, () -> ShearMarker.Instance.builder("yesterday").build());
    }

    @Test
    public void preconditionsAndFileHelperFailLoudly() {
        List<String> one = new ArrayList<>(Collections.singletonList("a"));
        // The same list instance comes back, so the check can be used inline.
        assertSame(one, Preconditions.checkNotNullOrEmpty(one, "list"));
        assertThrows(IllegalArgumentException.class, () -> Preconditions.checkNotNullOrEmpty(new ArrayList<>(), "list"));
        // One element where a size of 2 is required fails.
        assertThrows(IllegalArgumentException.class, () -> Preconditions.checkNotNullOrSize(one, 2, "size"));
        // A String passes as a CharSequence, since a subtype is accepted, and the object is
        // returned.
        assertEquals("x", Preconditions.checkInstanceOf("x", CharSequence.class));
        assertThrows(IllegalArgumentException.class, () -> Preconditions.checkInstanceOf(1, String.class));
        NullPointerException missing = assertThrows(NullPointerException.class, () -> Preconditions.checkNotNull(null, "gone"));
        // The message is exactly the name that was given.
        assertEquals("gone", missing.getMessage());

        NullPointerException notJson = assertThrows(NullPointerException.class,
                () -> FileHelper.getJSONDataFromFile("data/not_an_object.json"));
        // FileHelper reports the parse failure as a NullPointerException whose message ends with
        // the path.
        assertEquals("JSON parsing error - data/not_an_object.json", notJson.getMessage());
    }
}
