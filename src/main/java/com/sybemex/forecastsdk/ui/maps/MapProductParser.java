/*
 * Reads the JSON product configuration into a table of map products, numbering primary entries,
 * their UTC-offset variants and then secondary entries from one shared counter in file order. It
 * also builds two lists of dialog options for the primary and secondary products. getProductConfig
 * tries the file in the app files directory first, then the packaged asset, and finally an empty
 * table. Versions are modification times in whole seconds: the package file's time, or the updated
 * file's time when that file is used. An entry that fails to parse is skipped; a structural
 * failure makes the whole load return null.
 */
package com.sybemex.forecastsdk.ui.maps;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.SparseArray;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.ui.maps.MapLayerSelectionDialog.MapOverlayOption;
import com.sybemex.forecastsdk.utils.Logger;
import com.sybemex.forecastsdk.utils.Util;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Builds a ProductEntryTable from productConfig.json. A copy in the app files directory newer
 * than the package is preferred over the asset shipped with it.
 */
class MapProductParser {

    static final String TAG = "ProductConfigParser";

    /**
     * Get the timestamp of the current application package.
     * @return returns the package version
     */
    protected int getPackageVersion(Context context)
    {
        // File.lastModified gives 0 when the file cannot be read, so the version would then be 0.
        File pkgFile= new File(context.getPackageResourcePath());
        long lastModified=pkgFile.lastModified();
        // Milliseconds become seconds so the value fits in an int and matches the seconds compared
        // in loadUpdatedConfig.
        return (int) (lastModified/1000);
    }

    /**
     * Provides product config data.
     *
     * The product config is first tried to load as updated config. If no
     * updated config newer than the package exists, use the config delivered with package.
     */
    ProductEntryTable getProductConfig(Context context)
    {
        int package_v = getPackageVersion(context);

        ProductEntryTable config=loadUpdatedConfig(context,package_v);
        if (config==null)
        {
            Logger.dLog(TAG,"Loading buildin config",context);
            // This path is also taken when an updated file exists but fails to parse, because
            // loadUpdatedConfig passes loadConfig's null straight back.
            config=loadBuildinConfig(context,package_v);

            // Because of this fallback, getProductConfig never returns null.
            if(config==null)
                config = new ProductEntryTable();
        }

        return config;
    }

    protected String legendName(String product_code)
    {
        // For example, "Radar-US" becomes "legend_radar_us"; Locale.US keeps lowercasing
        // independent of the device language.
        return "legend_" + product_code.toLowerCase(Locale.US).replace('-','_');
    }

    protected ProductEntryTable loadBuildinConfig(Context context,int package_v)
    {
        try {
            AssetManager am=context.getResources().getAssets();
            // The stream is closed by loadConfig's try-with-resources around its reader; a missing
            // asset ends in the IOException branch and null.
            InputStream is=am.open("productConfig.json");

            return loadConfig(context,is,package_v);
        } catch (IOException e) {
            return null;
        }
    }

    protected ProductEntryTable loadConfig(Context context, InputStream is, int config_v)
    {
        Logger.dLog(TAG,"Initialize Configuration",context);

        // Closing the reader also closes the stream passed in.
        try (InputStreamReader isr=new InputStreamReader(is)) {

            JsonParser parser = new JsonParser();
            JsonElement jsonTree = parser.parse(isr);

            // Next product entry gets this ordinal number
            int[] id = new int[1];
            // An array is used so parseProduct and parseUTCOffsets can advance the same counter: a
            // first primary with two offsets takes id 0 and its variants 1 and 2, so the next
            // entry gets 3.
            id[0] = 0;

            SparseArray<MapProductEntry> allProducts = new SparseArray<MapProductEntry>();
            List<MapOverlayOption> newPrimaryOptions= new ArrayList<MapOverlayOption>();
            List<MapOverlayOption> newSevereOptions = new ArrayList<MapOverlayOption>();
            int firstProductID = -1;

            if(jsonTree.isJsonObject())
            {
                JsonObject config;
                // The tablet_mode resource chooses the "tablet" or "phone" section. When that
                // section is absent, the root is used only if it has "primary"; otherwise null is
                // returned.
                if(context.getResources().getBoolean(R.bool.tablet_mode) ) {
                    if( jsonTree.getAsJsonObject().has("tablet") ) {
                        config=jsonTree.getAsJsonObject().getAsJsonObject("tablet");
                    } else if( jsonTree.getAsJsonObject().has("primary") ) {
                        config= jsonTree.getAsJsonObject();
                    } else {
                        return null;
                    }
                } else {
                    if( jsonTree.getAsJsonObject().has("phone") ) {
                        config=jsonTree.getAsJsonObject().getAsJsonObject("phone");
                    } else if( jsonTree.getAsJsonObject().has("primary") ) {
                        config= jsonTree.getAsJsonObject();
                    } else {
                        return null;
                    }
                }

                JsonArray primaryArray = config.getAsJsonArray("primary");

                // getAsJsonArray yields null for a missing member, so a section without "primary"
                // produces no table at all.
                if( primaryArray == null) return null;

                for (JsonElement primary : primaryArray) {
                    // An element that is not an object throws here, and the outer catch then
                    // discards the whole configuration.
                    MapProductEntry product_entry = parseProduct(primary.getAsJsonObject(),
                            MapProductEntry.ProductType.OVERLAY, id);

                    if( product_entry != null ) {
                        MapOverlayOption new_overlay=new MapOverlayOption(product_entry.displayName,
                                product_entry.id,
                                product_entry.transparency);

                        allProducts.append(product_entry.id, product_entry);
                        newPrimaryOptions.add(new_overlay);

                        // The first default entry wins. With no default, id 0 is used.
                        if( firstProductID == -1 && product_entry.defaultProduct ) {
                            Logger.dLog(TAG,String.format("Select Default Product %s",product_entry.displayName),context);
                            firstProductID =product_entry.id;
                        }
                    }
                }
                JsonArray secondaryArray = config.getAsJsonArray("secondary");

                // "secondary" is optional; without it the severe option list is empty.
                if( secondaryArray != null ) {
                    for (JsonElement secondary : secondaryArray) {
                        MapProductEntry product_entry = parseProduct(secondary.getAsJsonObject(),
                                MapProductEntry.ProductType.SEVERE, id);

                        if( product_entry != null ) {
                            MapOverlayOption new_severe=new MapOverlayOption(product_entry.displayName,
                                    product_entry.id,
                                    product_entry.transparency);

                            allProducts.append(product_entry.id, product_entry);
                            newSevereOptions.add(new_severe);
                        }
                    }
                }

                MapOverlayOption[] primaryOptions = newPrimaryOptions.toArray(new MapOverlayOption[]{});
                MapOverlayOption[] severeOptions = newSevereOptions.toArray(new MapOverlayOption[]{});
                // config_v is stored as the table's version.
                return new ProductEntryTable(config_v,allProducts,primaryOptions,severeOptions,Math.max(firstProductID,0));
            }
        }
        catch (Exception e)
        {
            // Malformed JSON or unexpected element types end here and the method returns null.
            e.printStackTrace();
        }

        return null;
    }


    protected ProductEntryTable loadUpdatedConfig(Context context,int package_v)
    {
        try
        {
            File updatedConfigFile=new File(context.getFilesDir() + "/productConfig.json");
            // A file no newer than package_v came before an update that brought a newer asset, so
            // the asset is loaded instead.
            if( updatedConfigFile.exists() && updatedConfigFile.lastModified()/1000l > package_v )
            {
                // Its modification time becomes the table version.
                int updated_package_v=(int)(updatedConfigFile.lastModified()/1000l);

                Logger.dLog(TAG,String.format("Updated productconfig (%d) newer than package version (%d)", updated_package_v, package_v),context);

                // If the file disappears between the check and this open, FileNotFoundException is
                // caught below.
                return loadConfig(context,context.openFileInput("productConfig.json"),updated_package_v);
            }

            Logger.dLog(TAG,"No updated productconfig found",context);
            return null;
        }
        catch (FileNotFoundException e)
        {
            Logger.dLog(TAG,"No updated productconfig found",context);
            return null;
        }


    }

    protected MapProductEntry parseProduct(JsonObject product,MapProductEntry.ProductType type,int[] nextID)
    {
        try {
            String display_name = Util.Json.get_required_string(product, "label");
            String product_code = Util.Json.get_required_string(product, "code");
            String config = Util.Json.get_optional_string(product, "config", "Standard-Mercator");
            float opacity = Util.Json.get_optional_float(product, "opacity", 0.65f);
            boolean defaultProduct = Util.Json.get_optional_boolean(product, "default", false);
            boolean animated = Util.Json.get_optional_boolean(product, "animate", false);
            String file = legendName(product_code);
            int delta_seconds = Util.Json.get_optional_int(product, "interval", 0);

            // Opacity becomes a whole-percent transparency rounded to nearest: the default 0.65
            // gives 0.35 * 100 + 0.5 = 35.5, truncated to 35.
            int transparency = (int) ((1.0f - opacity) * 100.0f + 0.5);
            int id = nextID[0];
            // The id is taken before the optional fields are read, so an entry that throws after
            // this point leaves a gap in the numbering.
            nextID[0]++;

            int future_frames = 5;
            int past_frames = 0;

            // With no "frames" key the entry keeps 5 future and 0 past frames.
            if (product.has("frames")) {
                JsonElement frames = product.get("frames");
                if (frames.isJsonPrimitive()) {
                    // A single number sets only future frames, at least 1: "frames": 3 gives 3
                    // future and 0 past.
                    future_frames = Math.max(1, frames.getAsInt());
                    past_frames = 0;
                } else if (frames.isJsonArray()) {
                    JsonArray frames_array = frames.getAsJsonArray();

                    future_frames = frames_array.size() > 0 ? Math.max(0,
                            frames_array.get(0).getAsInt()) : 5;
                    // An array is read as [future, past] with negatives clamped to 0: [0, 12]
                    // gives 0 future and 12 past.
                    past_frames = frames_array.size() > 1 ? Math.max(0,
                            frames_array.get(1).getAsInt()) : 0;

                    if( future_frames==0 && past_frames==0 ) {
                        // An array that resolves to no frames at all, such as [] or [0, 0], falls
                        // back to 5 future frames.
                        future_frames = 5;
                    }
                }
            }

            // Both coordinates keep -1000 unless "coordinates" is present.
            double panLat = -1000;
            double panLon = -1000;
            int zoomLevel = 0;

            if (product.has("autocenter")) {
                JsonObject autocenter = product.get("autocenter").getAsJsonObject();

                if (autocenter.has("coordinates")) {
                    JsonArray coordinates = autocenter.getAsJsonArray("coordinates");

                    // coordinates are given as [lon, lat]
                    panLon = coordinates.get(0).getAsDouble();
                    // A coordinates array with fewer than two elements throws an index exception,
                    // which is not caught here and so fails the whole load.
                    panLat = coordinates.get(1).getAsDouble();
                }

                // The zoom level is read even when no coordinates are given.
                zoomLevel = Util.Json.get_optional_int(autocenter, "zoomlevel", 0);
            }

            SparseArray<MapOverlayVariant> utcVars = null;

            if (product.has("config_utc_offset")) {
                JsonArray variants = product.getAsJsonArray("config_utc_offset");
                utcVars = parseUTCOffsets(variants, config, nextID);
            }

            // Codes such as "alert-all" and "alert-poly" are flagged as alerts.
            boolean alert = product_code.startsWith("alert");

            return new MapProductEntry(id,
                    display_name,
                    product_code,
                    config,
                    file,
                    transparency,
                    delta_seconds,
                    future_frames,
                    past_frames,
                    panLat,
                    panLon,
                    zoomLevel,
                    defaultProduct,
                    type,
                    animated,
                    alert,
                    utcVars);
        } catch (IllegalArgumentException e) {
            // IllegalArgumentException, which includes NumberFormatException from the number
            // getters, skips only this entry; the log call gets no context.
            Logger.dLog(TAG,"Failed to parse config",null);
        }

        return null;
    }

    protected SparseArray<MapOverlayVariant> parseUTCOffsets(JsonArray utcOffsetArray,String config, int[] nextID)
    {
        // A null or empty array means the product has no variants.
        if( utcOffsetArray==null || utcOffsetArray.size()==0 )
            return null;

        SparseArray<MapOverlayVariant> variants = new SparseArray<MapOverlayVariant>();

        for (JsonElement v : utcOffsetArray) {
            int utc=v.getAsInt();
            // With config "Standard-Mercator", offset -5 gives "ZMinus5-Standard-Mercator", 3
            // gives "ZPlus3-Standard-Mercator" and 0 gives "Z-Standard-Mercator".
            String name=utc<0 ? String.format(Locale.US, "ZMinus%d-%s", -utc, config) :
                utc>0 ? String.format(Locale.US,"ZPlus%d-%s", utc, config) :
                        String.format(Locale.US,"Z-%s", config);

            // Variants are keyed by offset, so a repeated offset replaces the earlier variant even
            // though each one still consumes an id.
            variants.append(utc,new MapOverlayVariant(utc,name,nextID[0]));
            nextID[0]++;
        }

        return variants.size()==0 ? null : variants;
    }
}
