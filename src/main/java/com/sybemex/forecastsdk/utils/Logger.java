/*
 * Writes each message to the Android log at the chosen priority. When a context is given, it also
 * appends the message with a local timestamp to an app-private file named LOG_FILE. All five entry
 * points funnel into one synchronized log method, so lines from several threads reach the file
 * whole and one at a time.
 */
package com.sybemex.forecastsdk.utils;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The SDK's log: each line goes to the Android log and, when a context is given, to the log file
 * that a support e-mail attaches.
 */
public final class Logger {
    /**
     * Name of the app-private file that each line is appended to; anything that reads the log back
     * must open it by this name.
     */
    public static final String LOG_FILE = "BaronForecastLog.txt";

    private Logger() {
    }

    public static void dLog(String tag, String message, Context context) {
        log(Log.DEBUG, tag, message, context);
    }

    public static void iLog(String tag, String message, Context context) {
        log(Log.INFO, tag, message, context);
    }

    public static void wLog(String tag, String message, Context context) {
        log(Log.WARN, tag, message, context);
    }

    public static void eLog(String tag, String message, Context context) {
        log(Log.ERROR, tag, message, context);
    }

    public static void eLog(String tag, String message, Throwable throwable, Context context) {
        // The stack trace is appended after a newline, so one file entry can span several lines.
        log(Log.ERROR, tag, message + "\n" + Log.getStackTraceString(throwable), context);
    }

    /**
     * String.valueOf turns a null tag or message into the text "null" before it reaches the
     * Android log.
     */
    private static synchronized void log(int priority, String tag, String message, Context context) {
        Log.println(priority, String.valueOf(tag), String.valueOf(message));
        if (context == null) {
            return;
        }
        // Opened anew in append mode for every line and closed by try-with-resources, so each call
        // adds exactly one line to whatever the file already holds.
        try (PrintStream out = new PrintStream(context.openFileOutput(LOG_FILE, Context.MODE_APPEND))) {
            out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())
                    + " " + tag + ": " + message);
        } catch (IOException e) {
            // A file error is reported to the Android log only and is not passed to the caller.
            Log.w("Logger", "Can't write the log file", e);
        }
    }
}
