/*
 * Static guard methods that check an argument and hand it back unchanged, so a check can be
 * written inline in an assignment. The errorMessage argument is turned into text with
 * String.valueOf, so a null message becomes "null". Null values raise NullPointerException. Empty,
 * too small or wrongly typed values raise IllegalArgumentException.
 */
package com.bradanor.velocityweather.Utilities;

import java.util.List;
import java.util.Set;

public class Preconditions {
    /**
     * Returns the reference itself so the call can wrap an expression directly.
     */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        } else {
            return reference;
        }
    }

    public static <T> T checkNotNull(T reference, Object errorMessage) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        } else {
            return reference;
        }
    }

    /**
     * Splits its failures: null gives NullPointerException and "" gives IllegalArgumentException,
     * both with the same message. It behaves the same as checkNotEmpty.
     */
    public static <T extends String> T checkNotNullOrEmpty(T reference, Object errorMessage) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        } else if (reference.isEmpty()) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        } else {
            return reference;
        }
    }

    /**
     * Raw List bound, so it accepts a list of any element type; an empty list fails just as null
     * does, only with a different exception type.
     */
    public static <T extends List> T checkNotNullOrEmpty(T reference, Object errorMessage) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        } else if (reference.isEmpty()) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        } else {
            return reference;
        }
    }

    public static <T extends Set> T checkNotNullOrEmpty(T reference, Object errorMessage) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        } else if (reference.isEmpty()) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        } else {
            return reference;
        }
    }

    /**
     * Treats size as a minimum, not an exact count. With size 3, a list of 2 elements fails and a
     * list of 5 passes.
     */
    public static <T extends List> T checkNotNullOrSize(T reference, int size, Object errorMessage) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        } else if (reference.size() < size) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        } else {
            return reference;
        }
    }

    /**
     * A null reference fails with the fixed message "reference cannot be null". A non-null
     * reference of another type names the expected class in its message.
     */
    public static <T> T checkInstanceOf(Object reference, Class<T> classType) {
        reference = checkNotNull(reference, "reference cannot be null");
        if (classType.isInstance(reference)) {
            // Unchecked cast, backed by the isInstance test just above.
            return (T)reference;
        } else {
            throw new IllegalArgumentException("reference must be inherited from " + classType.getSimpleName());
        }
    }

    /**
     * As the two-argument form, except that the type-mismatch message is the caller's. A null
     * reference still gets the fixed message, not errorMessage.
     */
    public static <T> T checkInstanceOf(Object reference, Class<T> classType, Object errorMessage) {
        reference =  checkNotNull(reference, "reference cannot be null");
        if (classType.isInstance(reference)) {
            return (T)reference;
        } else {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }

    public static String checkNotEmpty(String reference, Object errorMessage) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        else if (reference.isEmpty()) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        } else {
            return reference;
        }
    }
}
