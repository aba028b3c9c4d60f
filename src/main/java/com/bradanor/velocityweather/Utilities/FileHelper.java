/*
 * Loads a JSON object from a classpath resource. The resource is read line by line into one
 * string, and that string is then parsed as a JSONObject. Read and parse failures are both
 * rethrown as unchecked NullPointerExceptions whose message names the file, so callers have no
 * checked exceptions to handle.
 */
package com.bradanor.velocityweather.Utilities;

import androidx.annotation.NonNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class FileHelper {
    //******************************************************************************************************************
    // PRIVATE METHODS
    //******************************************************************************************************************
    private static String readStream(InputStream is) throws IOException {
        // Each line gets a "\n" after it, so "\r\n" endings become "\n" and any non-empty result
        // ends with a newline. For example, "a\r\nb" is read as "a\nb\n".
        StringBuilder sb = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(is));

        try {
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                sb.append(line);
                sb.append("\n");
            }
        } catch (Throwable th) {
            // The reader is closed on failure, and any error from close is dropped so that the
            // original exception is the one rethrown.
            try {
                r.close();
            } catch (Throwable ignored) {}
            // Rethrowing the caught Throwable compiles under the IOException clause because Java's
            // precise rethrow lets only IOException or unchecked exceptions reach here.
            throw th;
        }
        r.close();

        return sb.toString();
    }

    //******************************************************************************************************************
    // PUBLIC METHODS
    //******************************************************************************************************************
    @NonNull
    public static JSONObject getJSONDataFromFile(String fileName) {
        try {
            // A class-loader lookup resolves the name from the classpath root, so the name is
            // given without a leading slash.
            String str = FileHelper.readStream(FileHelper.class.getClassLoader().getResourceAsStream(fileName));
            return new JSONObject(str);
        } catch (IOException ex) {
            throw new NullPointerException("File reading error - " + fileName);
        } catch (JSONException ex) {
            throw new NullPointerException("JSON parsing error - " + fileName);
        }
    }
}
