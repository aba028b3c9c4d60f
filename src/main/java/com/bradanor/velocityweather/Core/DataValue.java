/*
 * Pairs a double with the raw unit code it arrived with; Units.fromCode turns a known code into a
 * Units value that can convert the number and supply a symbol. The static metric flag is shared by
 * every instance and is false until setMetric is called. It chooses the metric or the imperial
 * target in getValue and getDescription. An unknown code falls back to the number as it came.
 */
package com.bradanor.velocityweather.Core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Objects;

/**
 * A number with the units the data API gave it. It is shown in the metric or the imperial
 * units the reader picks, as the SDK's units setting says.
 */
public final class DataValue {
    /**
     * volatile so a change made on one thread is seen by readers on other threads.
     */
    private static volatile boolean metric = false;

    private final double value;
    @Nullable
    private final String units;

    private DataValue(double value, @Nullable String units) {
        this.value = value;
        this.units = units;
    }

    /**
     * Null for a value that is not a number.
     */
    @Nullable
    public static DataValue build(double value, @Nullable String units) {
        // Only NaN gives null; infinities still build.
        return Double.isNaN(value) ? null : new DataValue(value, units);
    }

    /**
     * Sets which of the two units getValue and getDescription pick.
     */
    public static void setMetric(boolean useMetric) {
        metric = useMetric;
    }

    public double getSourceValue() {
        return value;
    }

    @Nullable
    public String getSourceUnits() {
        return units;
    }

    /**
     * The value in the metric or the imperial units, as the setting says. A value whose units
     * are unknown, or of another kind, comes back as it is.
     */
    public double getValue(@NonNull Units metricUnits, @NonNull Units imperialUnits) {
        Units source = Units.fromCode(units);
        return source == null ? value : source.convert(value, target(metricUnits, imperialUnits));
    }

    /**
     * The value as it came, with its units: "12 mph", "40%".
     */
    @NonNull
    public String getDescription() {
        Units source = Units.fromCode(units);
        if (source != null) {
            return format(value) + source.symbol;
        }
        return units == null || units.isEmpty() ? format(value) : format(value) + " " + units;
    }

    /**
     * The value converted as getValue converts it, with the symbol of the units it is in.
     */
    @NonNull
    public String getDescription(@NonNull Units metricUnits, @NonNull Units imperialUnits) {
        Units source = Units.fromCode(units);
        if (source == null) {
            return getDescription();
        }
        Units target = target(metricUnits, imperialUnits);
        // When the kinds differ, the fallback shows the source units, so a symbol is never
        // attached to a number that wasn't converted into it.
        return source.kind == target.kind
                ? format(source.convert(value, target)) + target.symbol
                : getDescription();
    }

    private static Units target(Units metricUnits, Units imperialUnits) {
        return metric ? metricUnits : imperialUnits;
    }

    /**
     * One decimal, and a value below 1 two significant digits: "12.5", "0.018".
     */
    private static String format(double number) {
        // A new format on each call, fixed to Locale.US so the decimal separator is a dot whatever
        // the device locale.
        DecimalFormat format = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US));
        // Zero is skipped because log10(0) is minus infinity. For 0.018, log10 is about -1.74 and
        // the floor is -2, so 1 - (-2) = 3 fraction digits gives "0.018". For 0.5 the floor is -1,
        // so 2 digits are allowed and it stays "0.5".
        if (number != 0 && Math.abs(number) < 1) {
            format.setMaximumFractionDigits(1 - (int) Math.floor(Math.log10(Math.abs(number))));
        }
        return format.format(number);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DataValue that = (DataValue) o;
        // Double.compare agrees with Double's hashCode and treats 0.0 and -0.0 as different, so
        // equal values always hash alike.
        return Double.compare(value, that.value) == 0 && Objects.equals(units, that.units);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, units);
    }

    @Override
    public String toString() {
        return getDescription();
    }
}
