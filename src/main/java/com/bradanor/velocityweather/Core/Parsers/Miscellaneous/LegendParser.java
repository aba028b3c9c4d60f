/*
 * Parser for one legend object: it walks each palette and each item within it, keeps the items
 * that have both value and colour, and turns every colour string into a color int with
 * Color.parseColor.
 */
package com.bradanor.velocityweather.Core.Parsers.Miscellaneous;

import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.Models.Miscellaneous.Legend;
import com.bradanor.velocityweather.Core.Parsers.Parser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a product's legend: {"name", "palettes":[{"items":[{"value","color":"#RRGGBB"}]}]}. An
 * item without value or colour is dropped, and so is a palette left without items; a legend
 * without palettes is null.
 */
public class LegendParser extends Parser {
    @Nullable
    @Override
    protected Legend parseDataItem(@NonNull JSONObject json) {
        JSONArray palettesJSON = json.optJSONArray("palettes");
        if (palettesJSON == null) {
            return null;
        }

        List<Legend.LegendPalette> palettes = new ArrayList<>();
        // Example: palettes
        // [{"items":[{"value":"10","color":"#FF0000"},{"value":"20"}]},{"items":[]}] give one
        // palette with one entry, because the second item has no colour and the second palette
        // ends up empty.
        for (int i = 0; i < palettesJSON.length(); i++) {
            JSONObject paletteJSON = palettesJSON.optJSONObject(i);
            // A palette entry that is not an object, or that has no items array, is skipped
            // without ending the loop.
            JSONArray itemsJSON = paletteJSON == null ? null : paletteJSON.optJSONArray("items");
            if (itemsJSON == null) {
                continue;
            }

            List<Legend.LegendEntry> items = new ArrayList<>();
            for (int j = 0; j < itemsJSON.length(); j++) {
                JSONObject itemJSON = itemsJSON.optJSONObject(j);
                String value = itemJSON == null ? null : itemJSON.optString("value", null);
                String color = itemJSON == null ? null : itemJSON.optString("color", null);
                if (value != null && color != null) {
                    items.add(new Legend.LegendEntry(value, Color.parseColor(color)));
                }
            }
            if (!items.isEmpty()) {
                palettes.add(new Legend.LegendPalette(items));
            }
        }

        // Emptiness is checked after filtering, so a legend whose palettes all lost their items is
        // null too.
        return palettes.isEmpty() ? null : new Legend(json.optString("name", ""), palettes);
    }
}
