/*
 * The base for the JSON parsers here, where each subclass supplies parseDataItem to turn one JSON
 * object into a model. The array parse runs it over every element and keeps the non-null results,
 * while the object parse calls it once. The shared date helpers format and parse
 * "yyyy-MM-dd'T'HH:mm:ss'Z'" strings in GMT, with one SimpleDateFormat per thread.
 */
package com.bradanor.velocityweather.Core.Parsers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.Models.APIList;
import com.bradanor.velocityweather.Core.Models.APIModel;
import com.bradanor.velocityweather.Utilities.Preconditions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Parser implements IParser {
    @Nullable
    protected abstract APIModel parseDataItem(@NonNull JSONObject json);

    @NonNull
    @Override
    public APIList parse(@NonNull JSONArray jsonArray) {
        Preconditions.checkNotNull(jsonArray, "jsonArray cannot be null");

        final APIList apiList = new APIList();

        for (int idx = 0; idx < jsonArray.length(); idx++) {
            // optJSONObject returns null for elements that are not objects. So in an array like
            // [{...}, 5, null], only the first element reaches parseDataItem.
            JSONObject jo = jsonArray.optJSONObject(idx);

            if (jo != null) {
                APIModel item = parseDataItem(jo);

                // Items that parseDataItem rejects are dropped, so the list can be shorter than
                // the input, and an empty array gives an empty list.
                if (item != null) {
                    apiList.add(item);
                }
            }
        }

        return apiList;
    }

    @Nullable
    @Override
    public APIModel parse(@NonNull JSONObject jsonObject) {
        Preconditions.checkNotNull(jsonObject, "jsonObject cannot be null");

        return parseDataItem(jsonObject);
    }

    /**
     * SimpleDateFormat keeps mutable parsing state, so ThreadLocal gives each thread its own
     * instance rather than sharing one.
     */
    private static final ThreadLocal<SimpleDateFormat> baronDateFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override protected SimpleDateFormat initialValue() {
            // The quoted 'Z' matches a literal letter, not a zone offset. Setting GMT below makes
            // every string read and written as UTC.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            return sdf;
        }
    };

    protected String getBaronDateFormat(Date date) {
        return baronDateFormat.get().format(date);
    }

    /**
     * Throws ParseException for text that does not match the pattern. Each caller decides whether
     * that drops the whole item or only one field.
     */
    protected Date getBaronDateParse(String dateString) throws ParseException {
        return baronDateFormat.get().parse(dateString);
    }
}
