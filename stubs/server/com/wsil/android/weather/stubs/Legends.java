// Stand-in for the weather data server's map legends; builds each legend from the palette stops
// in stubs/data/legends.json.
package com.wsil.android.weather.stubs;

import com.wsil.android.weather.stubs.ReplacementServer.Reply;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers meta/legends/{code}.json with
 * {"legend":{"data":{"code","name","palettes":[{"units","items":[{"value","color"}]}]}}}: for each
 * palette of the product, one item every "step" from "from" to "to", coloured between the
 * palette's stops.
 */
final class Legends {

    private Legends() {
    }

    /** The file part after meta/legends/, such as "radar.json". */
    static Reply answer(String file) throws IOException, JSONException {
        if (!file.endsWith(".json")) {
            return Reply.notFound();
        }
        String code = file.substring(0, file.length() - ".json".length());
        JSONObject product = new JSONObject(ReplacementServer.readData("legends.json")).optJSONObject(code);
        if (product == null) {
            return Reply.notFound();
        }

        JSONArray palettes = new JSONArray();
        JSONArray sources = product.getJSONArray("palettes");
        for (int i = 0; i < sources.length(); i++) {
            palettes.put(palette(sources.getJSONObject(i)));
        }
        JSONObject data = new JSONObject()
                .put("code", code)
                .put("name", product.getString("name"))
                .put("palettes", palettes);
        return Reply.json(200, new JSONObject().put("legend", new JSONObject().put("data", data)));
    }

    private static JSONObject palette(JSONObject source) throws JSONException {
        String units = source.getString("units");
        double from = source.getDouble("from");
        double to = source.getDouble("to");
        double step = source.getDouble("step");
        JSONArray stops = source.getJSONArray("stops");

        JSONArray items = new JSONArray();
        for (int n = 0; from + n * step <= to; n++) {
            double value = from + n * step;
            items.put(new JSONObject()
                    .put("value", number(value) + " " + units)
                    .put("color", String.format(Locale.US, "#%06X", ReplacementServer.rgb(stops, value))));
        }
        return new JSONObject().put("units", units).put("items", items);
    }

    /** 20 as "20", 0.25 as "0.25" (to two decimals). */
    private static String number(double value) {
        return BigDecimal.valueOf(Math.round(value * 100) / 100.0).stripTrailingZeros().toPlainString();
    }
}
