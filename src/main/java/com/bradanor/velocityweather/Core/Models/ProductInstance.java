/*
 * Immutable value for a product instance: it keeps the instance time both as a Date and as a UTC
 * ISO-8601 string, plus the creation time as a string, and can be built from either Dates or
 * strings.
 */
package com.bradanor.velocityweather.Core.Models;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Utilities.Preconditions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

/**
 * Holds information about a product instance.
 */
public final class ProductInstance extends APIModel {
    @NonNull
    public final Date date;

    @NonNull
    public final String time;
    @NonNull
    public final String created;

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own formatter set to GMT; for
     * example, the Date at epoch zero formats as 1970-01-01T00:00:00Z.
     */
    private final static ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            return format;
        }
    };

    public ProductInstance(@NonNull Date date, @NonNull Date created) {
        Preconditions.checkNotNull(date, "time cannot be null");
        Preconditions.checkNotNull(created, "created cannot be null");
        this.date = date;
        this.time = dateFormat.get().format(date);
        this.created = dateFormat.get().format(created);
    }

    /**
     * Only time is parsed into date, while created is kept as given. A time that doesn't match the
     * pattern throws ParseException.
     */
    public ProductInstance(@NonNull String time, @NonNull String created) throws ParseException {
        this.time = Preconditions.checkNotNull(time, "time cannot be null");
        this.created = Preconditions.checkNotNull(created, "created cannot be null");

        this.date = dateFormat.get().parse(time);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ProductInstance other = (ProductInstance) obj;
        // All three fields must match, so instances from the two constructors compare equal only
        // when their strings are identical as well as their dates.
        return Objects.equals(time, other.time) &&
            Objects.equals(date, other.date) &&
            Objects.equals(created, other.created);
    }

    @Override
    public int hashCode() {
        return Objects.hash(time, date, created);
    }

    @Override
    public String toString() {
        return "ProductInstance{" + time + ", " + created + '}';
    }
}
