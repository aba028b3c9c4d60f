/*
 * Stand-in for Google Play services basement's Preconditions: the served Tasks jar
 * (play-services-tasks 17.0.0) calls it, while basement stays off the class path (its host is the
 * Google Play services app). Only the members the Tasks jar calls.
 */
package com.google.android.gms.common.internal;

import android.os.Looper;

public final class Preconditions {

    private Preconditions() {
    }

    /**
     * Returns the reference, or throws a NullPointerException with the message when it is null.
     */
    public static <T> T checkNotNull(T reference, Object errorMessage) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return reference;
    }

    /**
     * Throws an IllegalStateException with the message when the expression is false.
     */
    public static void checkState(boolean expression, Object errorMessage) {
        if (!expression) {
            throw new IllegalStateException(String.valueOf(errorMessage));
        }
    }

    /**
     * Throws an IllegalStateException when called on the main thread (Tasks.await blocks).
     */
    public static void checkNotMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Must not be called on the main application thread");
        }
    }
}
