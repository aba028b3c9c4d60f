/*
 * Static helpers: Base64 kept on one line by Android's encoder, and Cache, a bounded stack of
 * reusable objects that hands whatever it can't keep back to its Factory.
 */
package com.bradanor.webapi;

import android.util.Base64;

import java.util.ArrayDeque;

/**
 * Helpers for the connector: Base64 for signatures and checksums, and a small pool of objects.
 */
public class Util {
    /**
     * Base64 on one line, with padding; urlSafe writes '-' and '_' in place of '+' and '/', so a
     * signature can stand in a query string.
     */
    public static String base64encode(byte[] data, boolean urlSafe) {
        // Example: the bytes 0xfb 0xff encode to "+/8=" normally and to "-_8=" with urlSafe.
        return Base64.encodeToString(data, Base64.NO_WRAP | (urlSafe ? Base64.URL_SAFE : 0));
    }

    /**
     * Makes and recycles the objects a Cache holds.
     */
    public interface Factory {
        Object create();

        void recycle(Object obj);
    }

    /**
     * Keeps up to capacity objects for reuse; get() makes a new one when none is free.
     */
    public static class Cache<T> {
        private final int capacity;
        private final Factory factory;
        private final ArrayDeque<T> free = new ArrayDeque<>();

        public Cache(int capacity, Factory factory) {
            this.capacity = capacity;
            this.factory = factory;
        }

        @SuppressWarnings("unchecked")
        public synchronized T get() {
            // push and poll both work at the head, so the object put last is the first one handed
            // out.
            T obj = free.poll();
            // The factory must make a T; the cast is not checked here.
            return obj != null ? obj : (T) factory.create();
        }

        public synchronized void put(T obj) {
            // With capacity 0 every object goes straight to recycle; with capacity 2, a third put
            // while two are free is recycled.
            if (free.size() < capacity) {
                free.push(obj);
            } else {
                factory.recycle(obj);
            }
        }

        /**
         * Drops every free object, recycling each.
         */
        public synchronized void flush() {
            for (T obj = free.poll(); obj != null; obj = free.poll()) {
                factory.recycle(obj);
            }
        }
    }
}
