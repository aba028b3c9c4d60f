/*
 * Each unit stores a factor and an offset that take a value to its kind's base unit as value *
 * factor + offset; convert goes to the base and then back out through the target's pair. fromCode
 * finds a unit by its exact, case-sensitive code. The symbol is written straight after a number,
 * so it carries its own leading space where one is wanted.
 */
package com.bradanor.velocityweather.Core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The units the data API writes beside its values, by the code it writes. A value converts
 * between units of one kind through that kind's base unit (Celsius, m/s, metre, hPa).
 */
public enum Units {
    Celsius("C", "\u00B0C", Kind.TEMPERATURE, 1, 0),
    Fahrenheit("F", "\u00B0F", Kind.TEMPERATURE, 5.0 / 9.0, -32.0 * 5.0 / 9.0),
    Kelvin("K", " K", Kind.TEMPERATURE, 1, -273.15),
    MeterPerSecond("m/s", " m/s", Kind.SPEED, 1, 0),
    KilometerPerHour("kph", " km/h", Kind.SPEED, 1 / 3.6, 0),
    MilePerHour("mph", " mph", Kind.SPEED, 0.44704, 0),
    Knot("kt", " kt", Kind.SPEED, 1852.0 / 3600.0, 0),
    Meter("m", " m", Kind.DISTANCE, 1, 0),
    Kilometer("km", " km", Kind.DISTANCE, 1000, 0),
    Mile("mi", " mi", Kind.DISTANCE, 1609.344, 0),
    Foot("ft", " ft", Kind.DISTANCE, 0.3048, 0),
    Inch("in", " in", Kind.DISTANCE, 0.0254, 0),
    Millimeter("mm", " mm", Kind.DISTANCE, 0.001, 0),
    Hectopascal("hPa", " hPa", Kind.PRESSURE, 1, 0),
    InchOfMercury("inHg", " inHg", Kind.PRESSURE, 33.8638866667, 0),
    Percent("%", "%", Kind.RATIO, 1, 0),
    Degree("deg", "\u00B0", Kind.ANGLE, 1, 0);

    enum Kind { TEMPERATURE, SPEED, DISTANCE, PRESSURE, RATIO, ANGLE }

    @NonNull public final String code;
    @NonNull public final String symbol;
    final Kind kind;
    private final double factor;
    private final double offset;

    Units(@NonNull String code, @NonNull String symbol, Kind kind, double factor, double offset) {
        this.code = code;
        this.symbol = symbol;
        this.kind = kind;
        this.factor = factor;
        this.offset = offset;
    }

    /**
     * The unit the code names, or null for a code this list does not know.
     */
    @Nullable
    public static Units fromCode(@Nullable String code) {
        for (Units units : values()) {
            // A null code matches nothing, so fromCode(null) gives null.
            if (units.code.equals(code)) {
                return units;
            }
        }
        return null;
    }

    /**
     * Converts value from these units to target. Units of another kind can't be converted, and
     * the value comes back as it is.
     */
    public double convert(double value, @NonNull Units target) {
        if (target == this || target.kind != kind) {
            return value;
        }
        // 68 °F to Celsius gives 68 * 5/9 - 32 * 5/9 = 20. 300 K to Fahrenheit first goes to 300 -
        // 273.15 = 26.85 °C, then (26.85 + 17.78) / (5/9) ≈ 80.33 °F.
        return (value * factor + offset - target.offset) / target.factor;
    }
}
