/*
 * Keeps the app's weather alerts in an in-memory list and persists that list as a JSON string
 * under the "alerts" key of a private SharedPreferences file. A shared instance loads the list
 * when it is built. retrieveAlerts fetches notices through ServerApi, turns each one into a
 * BSWeatherAlert and merges it by alert id through updateAlertOrAdd, which saves after every
 * change. save writes the list with the inner AlertDataSerializer, and load reads it back with
 * AlertDataDeserializer. When Gson fails, or returns an alert with no issue date, load falls back
 * to repairBrokenJson, which rebuilds alerts from the raw JSON by guessing each value's meaning
 * from its type and shape.
 */
package com.sybemex.forecastsdk.controllers;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.interfaces.PostCompletionHandler;
import com.sybemex.forecastsdk.models.BSCoreLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherAlert;
import com.sybemex.forecastsdk.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BSAlertStorageManager
{
    /**
     * Created lazily by getInstance; the public constructor can still build further instances that
     * share the static saving flag.
     */
    private static BSAlertStorageManager sharedAlertStorageManager = null;
    /**
     * Set while save is writing, so a nested or repeated save call returns at once instead of
     * starting a second write.
     */
    private static Boolean saving = false;

    public static BSAlertStorageManager getInstance()
    {
        if (sharedAlertStorageManager == null)
            sharedAlertStorageManager = new BSAlertStorageManager();

        return sharedAlertStorageManager;
    }

    /**
     * Stored alerts in insertion order; lookups, updates and deletes match on alert id and act on
     * the first match only.
     */
    private ArrayList<BSWeatherAlert>alerts;

    /**
     * Loading here means the ServerApi context must exist before the first instance is built; if
     * it is null, load returns before assigning alerts, and the field stays null.
     */
    public BSAlertStorageManager()
    {
        load();
    }

    private void makeFakeAlerts()
    {
        //CREATE SOME JUNK TEST DATA and STICK IT IN THE ALERTS ARRAYLIST.
        ArrayList<BSWeatherAlert> fakeAlerts = new ArrayList<>();
        Context ctx = ServerApi.getInstance().getContext();

        BSLocationModel loc = BSFavLocManager.getInstance().getLocations().get(0);

        for (int i = 0; i < 30;i++)
        {
            BSWeatherAlert alert = new BSWeatherAlert();
            if (i < 20)
            {
                int offset = (int)(Math.random()*9);

                alert.setIssueDate(new Date(new Date().getTime() - (offset * 3600)));
            }
            else
                alert.setIssueDate(new Date(new Date().getTime() - 8*24*3600*1000));

            ArrayList<BSCoreLocationModel>locs = new ArrayList<>(BSFavLocManager.getInstance().getLocations());

            BSCoreLocationModel nextLoc = null;

            if (locs.size() > 0)
                nextLoc = locs.get(0);

            ArrayList<String>locNames = new ArrayList();
            if (nextLoc != null)
                locNames.add(nextLoc.getNickName());

            if (locs.size() > 2 && i%3 == 0 && i % 4 != 0) {
                nextLoc = locs.get(1);
                locNames.add(nextLoc.getNickName());
            }

            if (i % 4 == 0)
            {
                for (int z = 1; z < locs.size(); z++) {
                    nextLoc = locs.get(z);
                    locNames.add(nextLoc.getNickName());
                }

                Logger.eLog("!","!",ctx);
            }

            alert.setLocationNames(locNames);
            alert.setNoticeText("This is a test of the emergency broadcast system. We will make a nice long message here to make sure the text wraps as it should.");

            if (i % 3 == 0)
                alert.setBti(0);
            else alert.setBti(0 + i + 0.5f);

            alert.setAlertId("dafsad" + i);

            fakeAlerts.add(alert);
        }

        alerts = fakeAlerts;
        save();
    }


    /**
     * Rebuilds alerts from JSON that Gson could not map, by looking at each value's type and text
     * pattern rather than trusting its key. Anything it cannot read is skipped, so the result can
     * hold fewer alerts than the stored array.
     */
    private void repairBrokenJson(String json)
    {
        // Starts from an empty list, so if the text is not a JSON array at all, every stored alert
        // is dropped.
        alerts = new ArrayList<>();

        JSONArray alertsArray = null;

        try
        {
            alertsArray = new JSONArray(json);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        if (alertsArray != null)
        {
            //now examine it
            for (int i = 0; i< alertsArray.length(); i++)
            {
                JSONObject alertData = null;

                try
                {
                    // An entry that is not a JSON object is logged and skipped.
                    alertData = (JSONObject)alertsArray.get(i);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                if (alertData != null)
                {
                    BSWeatherAlert alert = new BSWeatherAlert();

                    // Keys are read in whatever order the JSONObject gives them; a later value of
                    // the same kind overwrites an earlier one on the alert.
                    Iterator<String> iter = alertData.keys();

                    while (iter.hasNext())
                    {
                        String key = iter.next();
                        try
                        {
                            Object value = alertData.get(key);

                            if (value instanceof Boolean)
                                alert.setRead((boolean)value);

                            // The only number stored is bti; org.json reads it as an Integer or a Double.
                            if (value instanceof Number)
                                alert.setBti(((Number)value).floatValue());

                            if (value instanceof  String)
                            {
                                //this could be returning the text of the alert, test if we can seperate it
                                String st = (String)value;

                                //if st is formatted like Aug 29, 2017 4:34:00 PM
                                boolean issueDate = st.matches("^[a-zA-Z0-9]* [0-9]*, [0-9]* [0-9]*:[0-9]*:[0-9]* [aAmMpP]*$");
                                if (issueDate)
                                {
                                    // The legacy Date(String) constructor parses this loose text
                                    // form directly.
                                    alert.setIssueDate(new Date(st));
                                    Logger.eLog("BSAlertTest","Found Issue Date", ApplicationContextManager.getInstance().getAppContext());

                                }
                                else if (st.matches("^[a-zA-Z0-9]* [0-9]*, [0-9]* [0-9]*:[0-9]*:[0-9]*"))
                                {
                                    alert.setIssueDate(new Date(st));
                                    Logger.eLog("BSAlertTest","Found Issue Date", ApplicationContextManager.getInstance().getAppContext());
                                }
                                else if (st.matches("^[a-zA-Z0-9]*-[a-zA-Z0-9]*-[a-zA-Z0-9]*-[a-zA-Z0-9]*-[a-zA-Z0-9]*$"))
                                {
                                    alert.setAlertId(st);
                                    Logger.eLog("BSAlertTest","Found Alert ID", ApplicationContextManager.getInstance().getAppContext());
                                }
                                else
                                {
                                    // Any string of three characters or fewer, including an empty
                                    // one, becomes the code, whatever key it came under.
                                    if (st.length() <= 3) //if its 3 characters or fewer, its a code.
                                    {
                                        alert.setCode(st);
                                        Logger.eLog("BSAlertTest","Found Code", ApplicationContextManager.getInstance().getAppContext());
                                    }
                                    else if (!key.equalsIgnoreCase("d") && !key.equalsIgnoreCase("issueDate"))
                                    {
                                        alert.setMessage(st);
                                        Logger.eLog("BSAlertTest","Found Message", ApplicationContextManager.getInstance().getAppContext());
                                    }
                                    else
                                    {
                                        //test for an issue date possibility again
                                        DateFormat format = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss", Locale.ENGLISH);

                                        Date date = null;
                                        try
                                        {
                                            date = format.parse(st);
                                        }
                                        catch (ParseException e)
                                        {
                                            e.printStackTrace();
                                        }

                                        if (date != null)
                                            alert.setIssueDate(date);

                                        Logger.eLog("BSAlertTest","Setting Date Manually", ApplicationContextManager.getInstance().getAppContext());
                                    }
                                }
                            }

                            // Any array is read as location names; every element must be a string
                            // for the cast to succeed.
                            if (value instanceof JSONArray)
                            {
                                //if this is a JSON array, it could be the location keys
                                ArrayList<String>strings = new ArrayList<>();

                                JSONArray arr = (JSONArray)value;

                                for (int g = 0; g < arr.length(); g++)
                                {
                                    strings.add((String)arr.get(g));
                                }

                                alert.setLocationNames(strings);
                            }
                        }
                        catch (JSONException ignored)
                        {

                        }
                    }

                    // Alerts whose id was never recognized are dropped, since the rest of the
                    // class looks alerts up by id.
                    if (alert.getAlertId() != null && alert.getAlertId().length() > 0)
                        alerts.add(alert);
                }
            }
        }
    }

    public void deleteAlert(BSWeatherAlert alert)
    {
        // Saves at once; use deleteAlerts to remove several alerts with a single save.
        deleteAlert(alert, true);
    }

    /**
     * Each removal skips its own save so the whole batch is written once at the end.
     */
    public void deleteAlerts(List<BSWeatherAlert>alerts)
    {
        for (BSWeatherAlert alert : alerts)
            deleteAlert(alert, false);

        save();
    }

    /**
     * Linear scan by id; a null or empty id, or no match, returns null.
     */
    public BSWeatherAlert getAlertById(String id)
    {
        if (id == null || id.isEmpty())
           return null;

        for (BSWeatherAlert alert : alerts)
        {
            if (alert.getAlertId() != null && alert.getAlertId().equals(id))
                return alert;
        }

        return null;
    }

    /**
     * Returns the field itself, so changes a caller makes show up here and are written out on the
     * next save.
     */
    public List<BSWeatherAlert>getAlerts(){return alerts;}

    /**
     * Replaces alerts with what is stored. With no context or no preferences it returns and leaves
     * the list as it was; with nothing stored it starts an empty list.
     */
    public void load()
    {
        Context context = ServerApi.getInstance().getContext();

        if (context == null)
            return;

        SharedPreferences loadedSettings = context.getSharedPreferences("com.sybemex.bsalerts.bsalerts", Context.MODE_PRIVATE);
        if (loadedSettings == null)
            return;

        // An empty string is the default when the key has never been written.
        String alertData = loadedSettings.getString("alerts", "");

        if (alertData.length() == 0)
        {
            alerts = new ArrayList<>();
            return;
        }

        Logger.eLog("!!!ALERTS TEST!!", alertData, context);

        // The custom deserializer hands each JSON object to BSWeatherAlert's own JSON constructor.
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(BSWeatherAlert.class, new AlertDataDeserializer());
        Gson gson = builder.create();

        try
        {
            alerts = gson.fromJson(alertData, new TypeToken<ArrayList<BSWeatherAlert>>(){}.getType());

            // Gson can return objects whose fields did not map without throwing; a null issue date
            // is taken as the sign of that, and it triggers a full rebuild from the raw text.
            if (alerts.size() > 0)
            {
                //alerts may come back without a parse exception but still be deserialized incorrectly,
                //so check each one, if the issue date is null its broked.

                for (int i = 0 ;i < alerts.size(); i++)
                {
                    if (alerts.get(i).getIssueDate() == null)
                    {
                        //things are broked
                        repairBrokenJson(alertData);
                    }
                }
            }
        }
        catch (JsonSyntaxException e)
        {
            // Malformed text goes straight to the field-by-field rebuild.
            repairBrokenJson(alertData);
        }
    }

    /**
     * Fetches notices from the server and merges each one into alerts. Per-notice read errors are
     * only printed, and the notice is skipped or left partly filled. The handler's onSuccess is
     * called once after all notices are processed, and onFailure is called when the request fails
     * or the response has no usable "notices" array.
     */
    public void retrieveAlerts(@NonNull final CompletionHandler complete)
    {
        ServerApi.getInstance().retrieveAlerts(new PostCompletionHandler()
            {
                @Override
                public void onSuccess(JSONObject json)
                {
                    //handle the alert json

                    JSONArray array = null;

                    try
                    {
                        // The response must hold a "notices" array; without it the handler gets
                        // onFailure and nothing is merged.
                        array = json.getJSONArray ("notices");
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();

                        if (complete != null)
                            complete.onFailure(new Exception("Attempting to retrieve alerts, fetching notices resulted in an exception: " + e.getMessage()));

                        return;
                    }

                    if (array == null)
                    {
                        if (complete != null)
                            complete.onFailure(new Exception("Attempting to retrieve alerts, fetching notices resulted in null value"));

                        return;
                    }

                    for (int i = 0; i < array.length(); i++)
                    {
                        JSONObject notice = null;

                        try
                        {
                            notice = array.getJSONObject(i);
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }

                        if (notice != null)
                        {
                            JSONObject alertNotice = null;

                            try
                            {
                                alertNotice = notice.getJSONObject("alert");
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }

                            if (alertNotice != null)
                            {
                                String id = null;

                                try
                                {
                                    // The id comes from the notice, while code, times, locations
                                    // and template values come from its nested "alert" object.
                                    id = notice.getString("id");
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }

                                if (id != null)
                                {
                                    //create the alert
                                    BSWeatherAlert alert = getAlertById(id);

                                    if (alert == null)
                                    {
                                        //its new yo, make the thing
                                        alert = new BSWeatherAlert();
                                        alert.setAlertId(id);
                                    }

                                    String message = null;

                                    try
                                    {
                                        message = notice.getString("content");
                                    }
                                    catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                    }

                                    if (message != null)
                                        alert.setMessage(message);

                                    String code = null;

                                    try
                                    {
                                        code = alertNotice.getString("code");
                                    }
                                    catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                    }

                                    if (code != null)
                                    {
                                        //these codes are skipped and not stored as alerts
                                        if (code.equalsIgnoreCase("sgmnews") || code.equalsIgnoreCase("sgmtraffic") || code.equalsIgnoreCase("sgmwx"))
                                            continue;

                                        alert.setCode(code);
                                    }

                                    String type = null;

                                    try
                                    {
                                        type = alertNotice.getString("type");
                                    }
                                    catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                    }

                                    if (type != null)
                                        alert.setTitle(type);

                                    String issueTime = null;

                                    try
                                    {
                                        issueTime = alertNotice.getString("issue_time");
                                    }
                                    catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                    }

                                    // Appending " GMT" gives the zone, because for parsing the Z
                                    // field also accepts a general zone name. So
                                    // "yyyy-MM-ddTHH:mm:ss" text becomes that instant in GMT,
                                    // whatever the device's zone.
                                    if (issueTime != null)
                                    {
                                        //the times come without a zone, so they are parsed as GMT
                                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss Z", Locale.ENGLISH);
                                        Date date = null;

                                        try
                                        {
                                            date = dateFormat.parse(issueTime + " GMT");
                                        }
                                        catch (ParseException e)
                                        {
                                            e.printStackTrace();
                                        }

                                        if (date != null)
                                            alert.setIssueDate(date);
                                    }

                                    String expireTime = null;

                                    try
                                    {
                                        expireTime = alertNotice.getString("expire_time");
                                    }
                                    catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                    }

                                    if (expireTime != null)
                                    {
                                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss Z", Locale.ENGLISH);
                                        Date date = null;

                                        try
                                        {
                                            date = dateFormat.parse(expireTime + " GMT");
                                        }
                                        catch (ParseException e)
                                        {
                                            e.printStackTrace();
                                        }

                                        if (date != null)
                                            alert.setExpireDate(date);
                                    }

                                    JSONArray locations = null;

                                    try
                                    {
                                        locations = alertNotice.getJSONArray("locations");
                                    }
                                    catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                    }

                                    // The location list is always replaced, with an empty list if
                                    // the notice has no readable "locations".
                                    ArrayList<String>locNames = new ArrayList<>();
                                    if (locations != null)
                                    {
                                        for (int k = 0; k < locations.length(); k++)
                                        {
                                            String loc = null;

                                            try
                                            {
                                                loc = locations.getString(k);
                                            }
                                            catch (JSONException e)
                                            {
                                                e.printStackTrace();
                                            }

                                            if (loc != null)
                                                locNames.add(loc);
                                        }
                                    }

                                    alert.setLocationNames(locNames);

                                    JSONObject templates = null;

                                    try
                                    {
                                        templates = alertNotice.getJSONObject("template_values");
                                    }
                                    catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                    }

                                    if (templates != null)
                                    {
                                        // When template values exist but hold no readable bti, the
                                        // alert's bti is set to 0 and not left as it was.
                                        double bti = 0;

                                        try
                                        {
                                            bti = templates.getDouble("bti");
                                        }
                                        catch (JSONException e)
                                        {
                                            e.printStackTrace();
                                        }

                                        alert.setBti((float)bti);

                                        String noticeText = null;

                                        try
                                        {
                                            noticeText = templates.getString("notice_text");
                                        }
                                        catch (JSONException e)
                                        {
                                            e.printStackTrace();
                                        }

                                        if (noticeText != null)
                                            alert.setNoticeText(noticeText);

                                        if (noticeText == null)
                                        {
                                            //if there is no notice text, fall back to the content value
                                            try
                                            {
                                                noticeText = templates.getString("content");
                                            }
                                            catch (JSONException e)
                                            {
                                                e.printStackTrace();
                                            }

                                            if (noticeText != null)
                                                alert.setNoticeText(noticeText);
                                        }
                                    }

                                    // Puts the alert in place or appends it, and writes the whole
                                    // list each time, once per merged notice.
                                    updateAlertOrAdd(alert);
                                }
                            }//end if alertNotice
                        }//end if notice
                    }

                    // Reached only after every notice has been handled, so callers see the merged
                    // list when this fires.
                    complete.onSuccess();
                }

                @Override
                public void onFailure(Throwable e)
                {
                    complete.onFailure(e);
                }
            }
        );
    }

    /**
     * Serializes the whole list and writes it synchronously. While a save is running, further
     * calls return without writing anything.
     */
    public void save()
    {
        if (saving)
            return;

        saving = true;

        Context context = ServerApi.getInstance().getContext();
        SharedPreferences.Editor editor = context.getSharedPreferences("com.sybemex.bsalerts.bsalerts", Context.MODE_PRIVATE).edit();

        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(BSWeatherAlert.class, new AlertDataSerializer());
        // The pretty-printed JSON is what load and repairBrokenJson read back.
        Gson gson = builder.setPrettyPrinting().create();

        String savedData = gson.toJson(alerts, new TypeToken<ArrayList<BSWeatherAlert>>() {}.getType());

        editor.putString("alerts", savedData);

        //lets use commit because we want to know if it worked
        boolean result = editor.commit();

        Logger.eLog("", "Save (AlertStorageManager): " + (result ? "worked" : "failed"), context);

        // Cleared only after the write, so a call made while this one runs returns without
        // writing.
        saving = false;
    }

    /**
     * Replaces the stored alert with the same id at its current position, or appends it if none
     * matches, then saves. An alert with a null or empty id is ignored without saving.
     */
    public void updateAlertOrAdd(BSWeatherAlert alert)
    {
        String id = alert.getAlertId();

        if (id == null || id.isEmpty())
            return;

        boolean found = false;
        for (int i = 0; i < alerts.size(); i++)
        {
            String alid = alerts.get(i).getAlertId();

            if (alid == null)
                continue;

            if (alid.equals(id))
            {
                //replace the existing entry in place
                alerts.add(i, alert);
                alerts.remove(i+1);
                found = true;
                break;
            }
        }

        if (!found)
            alerts.add(alert);

        save(); //save() returns early if a save is already in progress
    }

    /**
     * Removes the first stored alert whose id matches; an alert with a null or empty id changes
     * nothing and does not save.
     */
    public void deleteAlert(BSWeatherAlert alert, Boolean save)
    {
        String id = alert.getAlertId();

        if (id == null || id.isEmpty())
            return;

        for (int i = 0; i < alerts.size(); i++)
        {
            String alid = alerts.get(i).getAlertId();

            if (alid == null)
                continue;

            if (alid.equals(id))
            {
                alerts.remove(i);
                break;
            }
        }

        // deleteAlerts passes false here so that it can save only once for a whole batch.
        if (save)
            save(); //save() returns early if a save is already in progress
    }

    /**
     * Writes each alert as a flat object. The keys must stay in step with what BSWeatherAlert's
     * JSON constructor and repairBrokenJson read back, and the title is stored under "type".
     */
    class AlertDataSerializer implements JsonSerializer<BSWeatherAlert>
    {
        @Override
        public JsonElement serialize(BSWeatherAlert alert, Type typeOfSrc, JsonSerializationContext context)
        {
            JsonObject jsonObject = new JsonObject();

            jsonObject.addProperty("alertId", alert.getAlertId());
            jsonObject.addProperty("message", alert.getMessage());
            jsonObject.addProperty("code", alert.getCode());
            // Dates go through the context, so Gson's default date text is used, the form
            // repairBrokenJson's date patterns look for.
            jsonObject.add("issueDate", context.serialize(alert.getIssueDate()));
            jsonObject.add("expireDate", context.serialize(alert.getExpireDate()));
            jsonObject.addProperty("bti", alert.getBti());
            jsonObject.addProperty("read", alert.isRead());
            jsonObject.addProperty("noticeText", alert.getNoticeText());
            jsonObject.addProperty("type", alert.getTitle());

            GsonBuilder builder = new GsonBuilder();
            Gson gson = builder.create();
            // Location names are written as a JSON array of strings, which repairBrokenJson reads
            // back as the only array field.
            jsonObject.add("locationNames", gson.toJsonTree(alert.getLocationNames(), new TypeToken<List<String>>() {}.getType()));

            return jsonObject;
        }
    }

    /**
     * Used only by load; the cast fails with a ClassCastException if an array entry is not a JSON
     * object.
     */
    class AlertDataDeserializer implements JsonDeserializer<BSWeatherAlert>
    {
        @Override
        public BSWeatherAlert deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context)
        {
            JsonObject alertData = (JsonObject) jsonElement;
            return new BSWeatherAlert(alertData, context);
        }
    }
}
