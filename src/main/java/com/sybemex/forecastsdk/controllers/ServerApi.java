/*
 * Wraps every call the SDK makes to the alerts and key-store services in one lazily created
 * instance, which also holds the keys, subscriber id and device token those calls need. Each
 * subscriber operation builds a URL from secureAlertsUrl, the current shared access key and an
 * HMAC-SHA1 signature, and sends it through runRequest on a Volley queue. It then hands the parsed
 * reply to evaluateKeys, which may regenerate keys or re-register before the operation calls
 * itself again. Registration comes first: most operations fail at once until register has stored a
 * subscriber id, and register provisions an access key itself when none is held. The state lives
 * in memory and is written to and read from one SharedPreferences entry by save and load, through
 * the nested Gson serializer, deserializer and ServerApiData snapshot.
 */
package com.sybemex.forecastsdk.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import androidx.annotation.NonNull;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bradanor.velocityweather.Core.SDKConfiguration;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.interfaces.AccessKeysCompletionHandler;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.interfaces.PostCompletionHandler;
import com.sybemex.forecastsdk.models.BSAlertsLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.models.BaseLocationModel;
import com.sybemex.forecastsdk.utils.Logger;
import com.sybemex.forecastsdk.utils.Util;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles interfacing with the server.
 * <p>
 * Singleton
 */
class ServerApi {
    static private final String TAG = "Server";
    /**
     * The single instance returned by getInstance; load and save read and write through this
     * static reference directly rather than through this.
     */
    static private ServerApi sharedNotificationManger = null;

    static private final String kLogTag = "BSCombo! ServerApi";

    /**
     * Random id made once when the class loads, with its four hyphens removed so it is 32 hex
     * characters long; appId sends it as the provisioning context, so it changes on every process
     * start.
     */
    private final static String uuid = UUID.randomUUID().toString().replaceAll("-","");

    // server keys
    private String deviceToken;
    /**
     * Set by register from the server's subscriber_id or restored by load; every subscriber
     * operation refuses to run while it is null or empty.
     */
    private String subscriptionId;
    /**
     * Substituted for {appkey} in authUrl by both provisioning methods and sent as
     * application_appkey when registering.
     */
    private String appKey;
    /**
     * Sent as open_shared_key_secret when provisioning access keys; being non-null is all
     * usingAlerts checks.
     */
    private String sharedSecret;
    /**
     * Current access key: it is the path segment after /v2/ in every alerts URL and part of every
     * signed string, so it must match the secret held in mac.
     */
    private String sharedAccessKey;
    /**
     * Secret behind mac; setSharedAccessKeySecret stores it and rebuilds mac from it in one step.
     */
    private String sharedAccessKeySecret;
    /**
     * Forwarded together with the private key to SDKConfiguration once both are set; usingVelocity
     * checks that both are present.
     */
    private String velocityPublicKey;
    private String velocityPrivateKey;
    /**
     * HMAC-SHA1 keyed with sharedAccessKeySecret. It is null until setSharedAccessKeySecret
     * succeeds, and getFullSig, getLocationsSig and updateAccessKeys all sign with it.
     */
    private Mac mac = null;
    /**
     * Set true by a successful activate and false by deactivate; it is saved under the loggedIn
     * key, and registerAndActivate sends nothing while it is true.
     */
    private Boolean alertsActive = false;
    /**
     * Filled from stored data by loadData and returned by getLanguageCode; register and
     * updateNewLanguageCode take their language code from elsewhere.
     */
    private String languageCode;

    /**
     * Server codes for a mismatched and an invalid access key. They are matched against the
     * error_code member of replies, error replies included (runRequest).
     */
    private static long MISMATCH_ACCESS_KEY_ERROR_CODE = 403101;
    private static long kINVALID_ACCESS_KEY_ERROR_CODE = 800103;

    /**
     * Both provisioning methods replace the {appkey} placeholder with appKey. Field initializers
     * run before the constructor body, which is why the host name comes through getContext from a
     * string resource.
     */
    private String authUrl = "https://" + getContext().getString(R.string.keystoreHostName) + "/v1/{appkey}/sharedkey";
    /**
     * Base for all subscriber calls: each appends the access key, a slash, the resource path and
     * the signature query, so key K and path subscriber/42 give the URL path /v2/K/subscriber/42,
     * the same path getFullSig signs.
     */
    private String secureAlertsUrl = "https://" + getContext().getString(R.string.alertsHostName) + "/v2/";
    /**
     * One Volley queue built from the application context and shared by every request this class
     * sends.
     */
    private RequestQueue requestQueue;

    /**
     * Private so that instances come only from getInstance.
     */
    private ServerApi() {
        requestQueue = Volley.newRequestQueue(ApplicationContextManager.getInstance().getAppContext());
    }

    // service
    public static ServerApi getInstance() {
        // Creates the instance on the first call; later calls return the same object.
        if (sharedNotificationManger == null) {
            sharedNotificationManger = new ServerApi();
        }
        return sharedNotificationManger;
    }

    /**
     * Outcome of evaluateKeys: actionWasRequired means keys were regenerated or alerts
     * re-registered and the caller should repeat its request, noActionRequired passes the reply
     * through unchanged, and onFailure carries the error from the recovery step.
     */
    public interface EvaluateKeyCompletionHandler {
        void actionWasRequired();
        void noActionRequired(JSONObject json);
        void onFailure(@NonNull Throwable thrown);
    }

    /**
     * Returns true only when the reply's error_code equals MISMATCH_ACCESS_KEY_ERROR_CODE and
     * BaronForecast allows key regeneration. With regeneration disabled the same code calls the
     * purged-key handler, if one is set, and returns false. A null reply or one without error_code
     * keeps the -1 default and returns false.
     */
    private boolean accessKeyMismatch(JSONObject json) {
        if (json != null) {
            long error_code = -1;
            try {
                // Android's JSONObject.getLong also converts a numeric string; any failure leaves
                // -1, which matches neither server code.
                error_code = json.getLong("error_code");
            }
            catch (JSONException e) {
            }

            if (error_code == MISMATCH_ACCESS_KEY_ERROR_CODE && !BaronForecast.disableAccessKeyRegenerate) {
                return true;
            } else {
                if (error_code == MISMATCH_ACCESS_KEY_ERROR_CODE && BaronForecast.disableAccessKeyRegenerate) {
                    BaronForecast.PurgedKeyHandler handler = BaronForecast.purgedKeyHandler;
                    if (handler != null) {
                        handler.purgeAccessKey();
                    }
                }
            }
        }

        return false;
    }

    /**
     * Same test as accessKeyMismatch, but for kINVALID_ACCESS_KEY_ERROR_CODE: true only when
     * regeneration is allowed, and with it disabled the purged-key handler is called and false
     * returned.
     */
    private boolean accessKeyPurged(JSONObject json) {
        if (json != null) {
            long error_code = -1;
            try {
                error_code = json.getLong("error_code");
            }
            catch (JSONException e) {
            }

            if (error_code == kINVALID_ACCESS_KEY_ERROR_CODE && !BaronForecast.disableAccessKeyRegenerate) {
                return true;
            }
            else {
                if (error_code == kINVALID_ACCESS_KEY_ERROR_CODE && BaronForecast.disableAccessKeyRegenerate)
                {
                    BaronForecast.PurgedKeyHandler handler = BaronForecast.purgedKeyHandler;
                    if (handler != null)
                    {
                        handler.purgeAccessKey();
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns the per-process uuid, sent as the context of key provisioning.
     */
    private String appId() {
        return uuid;
    }

    /**
     * Checks the purged-key case before the mismatch case, so a reply triggers at most one
     * recovery. An invalid key leads to generateAndUpdateNewAccessKeys, a mismatched key to a full
     * reRegisterForAlerts with the stored device token, and either success reports
     * actionWasRequired so the caller repeats its request. errorHeader only names the operation
     * inside failure messages, e.g. "Attempting to register. generating new keys resulted in
     * exception: ...".
     */
    private void evaluateKeys(JSONObject json, final String errorHeader, @NonNull final EvaluateKeyCompletionHandler complete) {

        if (accessKeyPurged(json)) {
            generateAndUpdateNewAccessKeys(new CompletionHandler() {
                @Override
                public void onSuccess() {
                    complete.actionWasRequired();
                }

                @Override
                public void onFailure(@NonNull Throwable e) {
                    String msg = String.format("Attempting to %s. generating new keys resulted in exception: %s", errorHeader, e.getMessage());
                    complete.onFailure(new Exception(msg));
                }
            });
            return;
        }
        // A mismatch takes the heavier path: new keys, a new registration, activation and
        // reinstalled favorite locations.
        if (accessKeyMismatch(json)) {
            reRegisterForAlerts(deviceToken, new CompletionHandler() {
                @Override
                public void onSuccess() {
                    complete.actionWasRequired();

                }

                @Override
                public void onFailure(@NonNull Throwable e) {
                    String msg = String.format("Attempting to %s, reregistering alerts resulted in exception: %s", errorHeader,  e.getMessage());
                    complete.onFailure(new Exception(msg));
                }
            });
            return;
        }
        // Any other reply lands here unchanged, including a null json from a caller whose parse
        // failed.
        complete.noActionRequired(json);

    }
    /**
     * Asks Firebase for the instance id and copies its token into deviceToken before calling
     * onSuccess. A failed task forwards its exception. If reading the token throws, the error is
     * only logged and onSuccess still runs with deviceToken as it was.
     */
    private void getFMToken(final CompletionHandler complete) {
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                if(!task.isSuccessful()){
                    complete.onFailure(task.getException());
                    return;
                }
                try {
                    ServerApi.this.deviceToken = task.getResult().getToken();
                } catch (Exception e) {
                    Logger.eLog(kLogTag, "getFMToken produced an exception: " + e.getLocalizedMessage(), getContext());
                }
                complete.onSuccess();
            }
        });
    }

    /**
     * Signs a request for resource under the current key. The signed string is the word GET, the
     * path /v2/<key>/<resource> and the query, joined by newlines, with ts last. For key K,
     * resource subscriber/42, no codes and ts 1000 it signs "GET\n/v2/K/subscriber/42\nts=1000";
     * with codes "a=1" the last line becomes "a=1&ts=1000". It returns "ts=1000&sig=<base64 HMAC>"
     * for appending after "?".
     */
    private String getFullSig(@NonNull String resource, @NonNull String bsCodes) {
        // Seconds since the epoch: milliseconds divided by 1000 with the remainder dropped, so
        // 1500 ms gives 1.
        long curTS = new Date().getTime() / 1000;
        String toSign;
        if (bsCodes.isEmpty()) {
            // The unused fourth argument is ignored by String.format when there are no codes.
            toSign = "%1$s\n/v2/%2$s/%3$s\nts=%5$d";
        } else {
            toSign = "%1$s\n/v2/%2$s/%3$s\n%4$s&ts=%5$d";
        }
        String data = String.format(Locale.US, toSign, "GET", sharedAccessKey, resource, bsCodes, curTS);
        // doFinal returns the HMAC and resets mac, so the same instance can sign the next request.
        String sig = Util.base64encode(mac.doFinal(data.getBytes()), true);
        return String.format(Locale.US, "ts=%1$d&sig=%2$s", curTS, sig);
    }

    /**
     * Same signing as the two-argument form, but with an explicit key and Mac, so updateAccessKeys
     * can sign with a new pair before it is stored.
     */
    private String getFullSig(@NonNull String resource, @NonNull String bsCodes, @NonNull String accessKey, @NonNull Mac forMac) {
        long curTS = new Date().getTime() / 1000;
        String toSign;
        if (bsCodes.isEmpty()) {
            toSign = "%1$s\n/v2/%2$s/%3$s\nts=%5$d";
        } else {
            toSign = "%1$s\n/v2/%2$s/%3$s\n%4$s&ts=%5$d";
        }
        String data = String.format(Locale.US, toSign, "GET", accessKey, resource, bsCodes, curTS);
        String sig = Util.base64encode(forMac.doFinal(data.getBytes()), true);
        return String.format(Locale.US, "ts=%1$d&sig=%2$s", curTS, sig);
    }

    /**
     * Signs only "<key>:<ts>" rather than a path, e.g. "K:1000", for the geocode URLs in
     * searchLocations; the result has the same ts=...&sig=... shape.
     */
    private String getLocationsSig() {
        long curTS = new Date().getTime() / 1000;
        String data = String.format(Locale.US, "%1$s:%2$s", this.sharedAccessKey, curTS);
        String sig = Util.base64encode(mac.doFinal(data.getBytes()), true);
        return String.format(Locale.US, "ts=%1$d&sig=%2$s", curTS, sig);
    }

    /**
     * Builds an HMAC-SHA1 Mac keyed with the secret's bytes in the platform default charset. A
     * null secret throws NullPointerException from getBytes, and an empty one makes SecretKeySpec
     * throw IllegalArgumentException; both callers catch Exception.
     */
    private Mac initMac(@NonNull String secret) throws NoSuchAlgorithmException, InvalidKeyException {
        SecretKeySpec secretKey = new SecretKeySpec(secret.getBytes(), "HmacSHA1");
        Mac macToSet = Mac.getInstance("HmacSHA1");
        macToSet.init(secretKey);
        return macToSet;
    }

    /**
     * Posts the shared secret and appId to the key store and hands the returned key and secret to
     * the handler without storing them. generateAndUpdateNewAccessKeys relies on this to keep the
     * old pair until the server accepts the new one. A null reply or an unparseable body fails; a
     * missing key or secret is passed on as null.
     */
    private void provisionAccessKeysWithoutSetting(@NonNull final AccessKeysCompletionHandler complete) {
        String url = authUrl.replace("{appkey}", appKey);
        HashMap<String, Object> params = new HashMap<>();
        params.put("open_shared_key_secret", this.sharedSecret);
        params.put("context", appId());

        RequestTaskListener listener = new RequestTaskListener() {
            @Override
            public void requestCompleted(String result) {
                if (result == null) {
                    String errMsg = "Provisioning keys failed due to null result";
                    Logger.iLog(kLogTag,errMsg, getContext());
                    complete.onFailure( new Exception(errMsg));
                    return;
                }
                JSONObject json = null;
                try {
                    json = new JSONObject(result);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                if (json != null) {
                    String access_key = null;
                    String access_key_secret = null;
                    try {
                        access_key = (String) json.get("key");
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        access_key_secret = (String) json.get("secret");
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                    complete.onSuccess(access_key, access_key_secret);
                }
                else {
                    String errMsg = "Provisioning Keys failed due to null json in result";
                    Logger.iLog(kLogTag,errMsg, getContext());
                    complete.onFailure( new Exception(errMsg));
                }
            }
        };

        runRequest(RequestMethodType.POST, url, params, listener);

    }

    /**
     * Receives whatever runRequest delivers; a queue from Volley.newRequestQueue delivers on the
     * main thread.
     */
    private interface RequestTaskListener {
        void requestCompleted(String result);
    }

    /**
     * Mapped to Volley method constants in runRequest, where GET falls to the default branch.
     */
    enum RequestMethodType {
        POST,
        PUT,
        DELETE,
        GET
    }
    /**
     * Sends one request through the shared Volley queue. GET has no case of its own and keeps the
     * initial Request.Method.GET. On success the listener gets the response
     * body. On an error whose reply names one of the two access-key codes in its error_code, it
     * gets a body rebuilt as {"error_code":N} so evaluateKeys can read it. On any other error it
     * gets null, which each caller reports as a failure.
     */
    private void runRequest(final RequestMethodType requestMethodType, @NonNull String url, final HashMap<String, Object> params, final RequestTaskListener listener) {

        int method = Request.Method.GET;
        switch (requestMethodType) {
            case POST:
                method = Request.Method.POST;
                break;
            case PUT:
                method = Request.Method.PUT;
                break;
            case DELETE:
                method = Request.Method.DELETE;
                break;
            default:
                break;
        }

        // StringRequest hands the body over as a string; the anonymous subclass below supplies the
        // JSON body and the content-type header.
        Request request = new StringRequest(method, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (listener != null) {
                    listener.requestCompleted(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // networkResponse is null when no HTTP reply arrived; the listener then gets null.
                String result = null;
                NetworkResponse response = error.networkResponse;
                if (response != null) {
                    int statusCode = response.statusCode;

                    if(statusCode > 0) {
                        // The HTTP status has three digits: the six-digit codes are in the body.
                        long errorCode = -1;
                        try {
                            // response.data holds the raw error body, decoded with the default
                            // charset; a body that is not JSON or lacks error_code leaves -1, and
                            // result stays null.
                            errorCode = new JSONObject(new String(response.data)).getLong("error_code");
                        } catch (JSONException e) {
                        }
                        // Only these two codes are passed on; every other error body is dropped,
                        // so callers see plain null.
                        if (errorCode == kINVALID_ACCESS_KEY_ERROR_CODE || errorCode == MISMATCH_ACCESS_KEY_ERROR_CODE) {
                            result = "{\"error_code\":" + errorCode + "}";
                        }
                    }
                }
                if (listener != null) {
                    listener.requestCompleted(result);
                }
            }
        }) {
            @Override
            public byte[] getBody() {
                byte[] body = new byte[0];
                try {
                    if(params != null){
                        JSONObject json = new JSONObject(params);
                        // Any IOException from the conversion or the encoding,
                        // UnsupportedEncodingException included, is logged and the empty body is
                        // kept.
                        body = JsonConversion.jsonObjectToString(json).getBytes("UTF8");
                    }

                }catch (IOException e){
                    VolleyLog.e("IOException @ " + this.getClass().getSimpleName());
                }
                return  body;
            }

            @Override
            public Map<String, String> getHeaders() {
                // Volley's default header map is empty, so this one entry is the only header the
                // request adds itself.
                Map<String,String> headers = new HashMap<>();
                headers.put("Content-type", "application/json");
                return headers;
            }
        };
        // The tag lets every request from this class be cancelled at once with
        // requestQueue.cancelAll on the same tag.
        request.setTag("BSForecast_ServerAPI_Request");
        // add returns at once and the listener runs later, so every method built on runRequest is
        // asynchronous.
        requestQueue.add(request);
    }

    /**
     * Marks the subscriber active with a signed PUT to subscriber/<id> carrying {status: active}.
     * A reply that passes evaluateKeys and has a subscriber member sets alertsActive, saves, and
     * is returned; after a key recovery the method calls itself with the same handler.
     */
    public void activate(@NonNull final PostCompletionHandler complete) {
        if (this.subscriptionId == null || this.subscriptionId.isEmpty()) {
            complete.onFailure(new Exception("Failure to activate with server but to empty subscription id."));
            return;
        }

        String urlPath = "subscriber/" + this.subscriptionId;
        String fullUrl;
        try {
            // getFullSig throws NullPointerException while mac is null, and this catch turns it
            // into a failure sent to the handler.
            fullUrl = this.secureAlertsUrl + this.sharedAccessKey + "/" + urlPath + "?" + getFullSig(urlPath, "");
        }
        catch (Exception e) {
            complete.onFailure(e);
            return;
        }

        HashMap<String, Object> params = new HashMap<>();
        params.put("status", "active");

        RequestTaskListener listener = new RequestTaskListener() {
            @Override
            public void requestCompleted(String json) {
                if (json == null) {
                    complete.onFailure(new Exception("Attempting to activate subscriber, server return was null."));
                    return;
                }

                JSONObject result = null;
                try {
                    result = new JSONObject(json);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    String errMsg = String.format("Attempting to activate subscriber, fetching subscriber caused an exception: %s", e.getMessage());
                    complete.onFailure(new Exception(errMsg));
                    return;
                }
                evaluateKeys(result, "activating subscriber", new EvaluateKeyCompletionHandler() {
                    @Override
                    public void actionWasRequired() {
                        activate(complete);
                    }

                    @Override
                    public void noActionRequired(JSONObject json) {
                        boolean haveSubscription = false;

                        try {
                            // JSONObject.get throws when the member is absent, so a reply without
                            // subscriber ends in onFailure; an explicit JSON null is the non-null
                            // JSONObject.NULL and counts as present.
                            Object subscription = json.get("subscriber");
                            haveSubscription = subscription != null;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            String errMsg = String.format("Attempting to activate subscriber, fetching subscriber caused an exception: %s", e.getMessage());
                            complete.onFailure(new Exception(errMsg));
                            return;
                        }

                        if (haveSubscription) {
                            alertsActive = true;
                            // Saving here keeps the stored active flag in step with the server, so
                            // registerAndActivate after a restart skips activation.
                            save();
                            complete.onSuccess(json);
                        } else {
                            complete.onFailure(new Exception("Attempting to activate subscriber resulted in a null json or subscriber wasn't found"));
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Throwable e) {
                        complete.onFailure(e);
                    }
                });

            }
        };

        runRequest(RequestMethodType.PUT, fullUrl, params, listener);

    }
    /**
     * Sends the same PUT as activate with status inactive, then clears alertsActive and saves;
     * unlike activate, it does not look for a subscriber member.
     */
    public void deactivate(@NonNull final PostCompletionHandler complete) {
        if (this.subscriptionId == null || this.subscriptionId.isEmpty()) {
            complete.onFailure(new Exception("Failure to deactivate with server but to empty subscription id."));
            return;
        }

        String urlPath = String.format("subscriber/%s", this.subscriptionId);
        String fullUrl;
        try {
            fullUrl = this.secureAlertsUrl  + this.sharedAccessKey + "/" + urlPath + "?" + getFullSig(urlPath, "");
        }
        catch (Exception e) {
            complete.onFailure(e);
            return;
        }

        HashMap<String, Object> params = new HashMap<>();
        params.put("status", "inactive");

        RequestTaskListener listener = new RequestTaskListener() {
            @Override
            public void requestCompleted(String json) {
                if (json == null) {
                    complete.onFailure(new Exception("Deactivating a subscriber resulted in a null server result."));
                    return;
                }

                // A body that does not parse leaves result null; evaluateKeys then reports
                // noActionRequired(null), so this path still clears the flag and returns null.
                JSONObject result = null;
                try {
                    result = new JSONObject(json);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                evaluateKeys(result, "deactivate a subscriber", new EvaluateKeyCompletionHandler() {
                    @Override
                    public void actionWasRequired() {
                        deactivate(complete);
                    }

                    @Override
                    public void noActionRequired(JSONObject json) {
                        alertsActive = false;
                        save();
                        complete.onSuccess(json);
                    }

                    @Override
                    public void onFailure(@NonNull Throwable e) {
                        complete.onFailure(e);
                    }
                });
            }
        };

        runRequest(RequestMethodType.PUT, fullUrl, params, listener);
    }

    /**
     * Deletes by the location's uuid and reports success with null in place of the server reply.
     */
    public void deleteLocation(BSAlertsLocationModel location, @NonNull final PostCompletionHandler complete) {
        deleteLocation(location.getUuid(), new PostCompletionHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                complete.onSuccess(null);
            }

            @Override
            public void onFailure(@NonNull Throwable e) {
                complete.onFailure(e);
            }
        });
    }

    /**
     * Sends a signed DELETE with no body to subscriber/<id>/locations/<locationId>, and repeats
     * itself with the same id after a key recovery.
     */
    public void deleteLocation(final String locationId, @NonNull final PostCompletionHandler complete) {
        if (this.subscriptionId == null || this.subscriptionId.isEmpty()) {
            complete.onFailure(new Exception("Failure to delete location with server but to empty subscription id."));
            return;
        }

        String urlPath = String.format("subscriber/%s/locations/%s", this.subscriptionId, locationId);
        String fullUrl;
        try {
            fullUrl = this.secureAlertsUrl  + this.sharedAccessKey + "/" + urlPath + "?" + getFullSig(urlPath, "");
        }
        catch (Exception e) {
            complete.onFailure(e);
            Logger.iLog(TAG, "ServerApi failure: " + e, this.getContext());
            return;
        }

        RequestTaskListener listener = new RequestTaskListener() {
            @Override
            public void requestCompleted(String json) {
                if (json == null) {
                    complete.onFailure(new Exception("Attempting to delete a location resulted in a null server return."));
                    return;
                }

                JSONObject result = null;
                try {
                    result = new JSONObject(json);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    complete.onFailure(new Exception("Attempting to delete a location resulted in a json exception.", e));
                    return;
                }
                evaluateKeys(result, "delete location", new EvaluateKeyCompletionHandler() {
                    @Override
                    public void actionWasRequired() {
                        deleteLocation(locationId, complete);
                    }

                    @Override
                    public void noActionRequired(JSONObject json) {
                        complete.onSuccess(json);
                    }

                    @Override
                    public void onFailure(@NonNull Throwable e) {
                        complete.onFailure(e);
                    }
                });
            }
        };

        runRequest(RequestMethodType.DELETE, fullUrl, null, listener);
    }

    /**
     * Gets a fresh key pair from the key store, then has updateAccessKeys register it against the
     * current subscriber before anything is stored. The current key and mac stay in use until that
     * reply arrives, and the first failure of either step goes to the handler.
     */
    void generateAndUpdateNewAccessKeys(@NonNull final CompletionHandler complete) {
        this.provisionAccessKeysWithoutSetting(new AccessKeysCompletionHandler() {
            @Override
            public void onSuccess(String access_key, String access_key_secret) {
                updateAccessKeys(access_key, access_key_secret, new CompletionHandler() {
                    @Override
                    public void onSuccess() {
                        complete.onSuccess();
                    }

                    @Override
                    public void onFailure(@NonNull Throwable e) {
                        complete.onFailure(e);
                    }
                });
            }

            @Override
            public void onFailure(@NonNull Throwable t) {
                complete.onFailure(t);
            }
        });
    }

    /**
     * Fetches a Firebase token only when none is held in memory or the firebase_token preference
     * flag is still false. After a fetch it sets the flag, saves, and sends the token with
     * updateNewDeviceToken, whose result decides the outcome. With both a token and the flag
     * present it succeeds at once without any request.
     */
    public void generateDeviceToken(final CompletionHandler complete) {
        Boolean hasDeviceToken = this.deviceToken != null;
        final SharedPreferences sp = ApplicationContextManager.getInstance().getAppContext().getSharedPreferences("com.sybemex.forecastsdk.forecast", Context.MODE_PRIVATE);
        Boolean firebaseTokenSaved = sp.getBoolean("firebase_token", false);

        if (!hasDeviceToken || !firebaseTokenSaved) {
            getFMToken(new CompletionHandler() {
                @Override
                public void onSuccess() {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putBoolean("firebase_token", true);
                    editor.apply();
                    save();
                    updateNewDeviceToken(deviceToken, new CompletionHandler() {
                        @Override
                        public void onSuccess() {
                            complete.onSuccess();
                        }

                        @Override
                        public void onFailure(@NonNull Throwable e) {
                            complete.onFailure(e);
                        }
                    });
                }

                @Override
                public void onFailure(@NonNull Throwable e) {
                    complete.onFailure(e);
                }
            });
        }
        else {
            complete.onSuccess();
        }
    }

    public String getAppKey() {
        return appKey;
    }

    /**
     * Always the application context, which is why it can be used by the field initializers before
     * the constructor body runs.
     */
    public Context getContext() {
        return ApplicationContextManager.getInstance().getAppContext();
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public String getLanguageCode() {
        return this.languageCode;
    }

    public String getSubscriptionId() {
        return this.subscriptionId;
    }

    /**
     * Signed GET of subscriber/<id>/alert_types; once evaluateKeys finds no key error, the reply
     * is returned as it is.
     */
    public void getSubscriptionTypes(@NonNull final PostCompletionHandler complete) {
        if (this.subscriptionId == null || this.subscriptionId.isEmpty()) {
            complete.onFailure(new Exception("Failure to get subscriptions with server but to empty subscription id."));
            return;
        }

        String urlPath = "subscriber/" + this.subscriptionId + "/alert_types";
        String fullUrl;
        try {
            fullUrl = this.secureAlertsUrl + this.sharedAccessKey + "/" + urlPath + "?" + getFullSig(urlPath, "");
        }
        catch (Exception e) {
            complete.onFailure(e);
            return;
        }

        RequestTaskListener listener = new RequestTaskListener() {
            @Override
            public void requestCompleted(String json) {
                if (json == null) {
                    complete.onFailure(new Exception("Fetching subscriptions for the active location resulted in a null server result."));
                    return;
                }

                JSONObject result = null;
                try {
                    result = new JSONObject(json);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    complete.onFailure(new Exception("Fetching subscriptions for the active location resulted in json exception.", e));
                    return;
                }
                evaluateKeys(result, "get subscriptions", new EvaluateKeyCompletionHandler() {
                    @Override
                    public void actionWasRequired() {
                        getSubscriptionTypes(complete);
                    }

                    @Override
                    public void noActionRequired(JSONObject json) {
                        complete.onSuccess(json);
                    }

                    @Override
                    public void onFailure(@NonNull Throwable e) {
                        complete.onFailure(e);
                    }
                });
            }
        };

        runRequest(RequestMethodType.GET, fullUrl, null, listener);
    }

    /**
     * Signed GET of subscriber/<id>/locations/subscriptions/<location uuid>; after a key recovery
     * it repeats itself with the same location.
     */
    public void getSubscriptions(@NonNull final BSAlertsLocationModel location, @NonNull final PostCompletionHandler complete) {
        if (this.subscriptionId == null || this.subscriptionId.isEmpty()) {
            complete.onFailure(new Exception("Failure to get subscriptions with server but to empty subscription id."));
            return;
        }

        String urlPath = "subscriber/" + this.subscriptionId + "/locations/subscriptions/" + location.getUuid();
        String fullUrl;
        try {
            fullUrl = this.secureAlertsUrl + this.sharedAccessKey + "/" + urlPath + "?" + getFullSig(urlPath, "");
        }
        catch (Exception e) {
            complete.onFailure(e);
            return;
        }

        RequestTaskListener listener = new RequestTaskListener() {
            @Override
            public void requestCompleted(String json) {
                if (json == null) {
                    complete.onFailure(new Exception("Fetching subscriptions for the active location resulted in a null server result."));
                    return;
                }

                JSONObject result = null;
                try {
                    result = new JSONObject(json);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    complete.onFailure(new Exception("Fetching subscriptions for the active location resulted in json exception.", e));
                    return;
                }
                evaluateKeys(result, "get subscriptions", new EvaluateKeyCompletionHandler() {
                    @Override
                    public void actionWasRequired() {
                        getSubscriptions(location, complete);
                    }

                    @Override
                    public void noActionRequired(JSONObject json) {
                        complete.onSuccess(json);
                    }

                    @Override
                    public void onFailure(@NonNull Throwable e) {
                        complete.onFailure(e);
                    }
                });
            }
        };

        runRequest(RequestMethodType.GET, fullUrl, null, listener);

    }

    /**
     * Each has* check tests only for null, so an empty string still counts as present, unlike the
     * isEmpty checks in the request methods.
     */
    public Boolean hasDeviceToken() {
        return (this.deviceToken != null);
    }

    public Boolean hasSharedAccessKey() {
        return (this.sharedAccessKey != null);
    }

    public Boolean hasSharedAccessKeySecret() {
        return (this.sharedAccessKeySecret != null);
    }

    public Boolean hasSharedSecret() {
        return (this.sharedSecret != null);
    }

    public Boolean hasSubscriptionId() {
        return (this.subscriptionId != null);
    }

    /**
     * Posts {"locations":[...]} holding the single map from locationHashMap to
     * subscriber/<id>/locations. Its null-reply and parse failures reach the handler as
     * java.lang.Error objects rather than Exception.
     */
    public void initLocation(@NonNull final BSAlertsLocationModel location, @NonNull final PostCompletionHandler complete) {
        if (this.subscriptionId == null || this.subscriptionId.isEmpty()) {
            complete.onFailure(new Exception("Failure to initialize current location with server but to empty subscription id."));
            return;
        }

        String urlPath;
        String fullUrl;

        try {
            urlPath = "subscriber/" + this.subscriptionId + "/locations";
            fullUrl = this.secureAlertsUrl + this.sharedAccessKey + "/" + urlPath + "?" + getFullSig(urlPath, "");
        }
        catch (Exception e) {
            complete.onFailure(new Exception("Failure to initialize current location with server.", e));
            return;
        }

        HashMap<String, Object> params = new HashMap<>();
        ArrayList<HashMap<String,Object>> list = new ArrayList<>();
        HashMap<String,Object> loc = locationHashMap(location);
        list.add(loc);
        params.put("locations", list);

        RequestTaskListener listener = new RequestTaskListener() {
            @Override
            public void requestCompleted(String json) {
                if (json == null) {
                    complete.onFailure(new Error("NotificationManager: Initialize location returned NULL result."));
                    return;
                }

                JSONObject result = null;
                try {
                    result = new JSONObject(json);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    complete.onFailure(new Error("NotificationManager: Initialize location conversion to json threw exception: " + e.getLocalizedMessage()));
                    return;
                }
                evaluateKeys(result, "init location", new EvaluateKeyCompletionHandler() {
                    @Override
                    public void actionWasRequired() {
                        initLocation(location, complete);
                    }

                    @Override
                    public void noActionRequired(JSONObject json) {
                        complete.onSuccess(json);
                    }

                    @Override
                    public void onFailure(@NonNull Throwable e) {
                        complete.onFailure(e);
                    }
                });
            }
        };

        runRequest(RequestMethodType.POST, fullUrl, params, listener);
    }

    public Boolean isAlertsActive() {
        return this.alertsActive;
    }

    /**
     * Registration is judged by a non-null subscription id alone.
     */
    public Boolean isRegistered() {
        return this.hasSubscriptionId();
    }

    /**
     * Reads the server_api preference string and rebuilds the stored fields through
     * ServerApiDataDeserializer. On a first run the string is empty, Gson returns null, and that
     * is only logged; malformed JSON is logged and leaves every field unchanged.
     */
    public void load() {
        Context context = ApplicationContextManager.getInstance().getAppContext();
        SharedPreferences sp = context.getSharedPreferences("com.sybemex.forecastsdk.forecast", Context.MODE_PRIVATE);
        String serverBlob = sp.getString("server_api", "");

        Logger.iLog("BSCombo!", "Starting ServerApi load", getContext());

        ServerApi.ServerApiData data = null;
        try {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(ServerApi.ServerApiData.class, new ServerApiDataDeserializer(this));
            Gson gson = gsonBuilder.create();
            data = gson.fromJson(serverBlob, new TypeToken<ServerApi.ServerApiData>() {
            }.getType());

        }
        catch (JsonSyntaxException e) {
            Logger.iLog("BSCombo! ServerApi", "ServerApi failed to load. JsonSyntaxException: " + e.getMessage(), getContext());
            e.printStackTrace();
            return;
        }
        catch (JsonParseException e) {
            Logger.iLog("BSCombo! ServerApi", "ServerApi failed to load. JsonParseException: " + e.getMessage(), getContext());
            e.printStackTrace();
            return;
        }

        if (data != null) {
            Logger.iLog("BSCombo! ServerApi", "ServerApi data fetched, attempting data load", getContext());
            // loadData is applied to the singleton, which is this object whenever load is called
            // on getInstance().
            data.loadData(sharedNotificationManger);
        } else {
            Logger.iLog("BSCombo! ServerApi", "NotificationManager failed to load. First run?", getContext());
        }
    }

    /**
     * Builds the server form of a location: active as the string "true", the nickname as label,
     * and a GeoJSON point stored as a string. GeoJSON puts longitude first, so a point at latitude
     * 40.5 and longitude -74.0 lists -74.0 before 40.5.
     */
    public HashMap<String, Object> locationHashMap(@NonNull BSAlertsLocationModel location) {
        HashMap<String, Object> loc = new HashMap<>();
        loc.put("active", "true");

        // getNickName must not return null, since equals is called on it; the name "Current
        // Location" is sent with the label mobile.
        if (location.getNickName().equals("Current Location")) {
            loc.put("label", "mobile");
        } else {
            loc.put("label", location.getNickName());
        }
        loc.put("location_type", "geojson");
        loc.put("location_value", "{\"type\": \"Point\","
                + "\"coordinates\": [" + location.getCoordinate().longitude + "," + location.getCoordinate().latitude + "]}");

        return loc;
    }

    /**
     * Posts params to subscriber/<id>/ping and reports nothing back: missing state, signing
     * errors, null replies and failures all end without a callback. Only the purged-key case is
     * acted on, by regenerating keys and pinging again with the same params; a mismatch reply is
     * not.
     */
    public void ping(@NonNull final HashMap<String, Object> params) {
        if (this.subscriptionId == null || this.subscriptionId.isEmpty()) {
            return;
        }

        String urlPath = "subscriber/" + this.subscriptionId + "/ping";
        String fullUrl;
        try {
            fullUrl = this.secureAlertsUrl + this.sharedAccessKey + "/" + urlPath + "?" + getFullSig(urlPath, "");
        }
        catch (Exception e) {
            return;
        }

        RequestTaskListener listener = new RequestTaskListener() {
            @Override
            public void requestCompleted(String json) {
                if (json == null) {
                    return;
                }

                JSONObject result = null;
                try {
                    result = new JSONObject(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (ServerApi.this.accessKeyPurged(result)) {
                    generateAndUpdateNewAccessKeys(new CompletionHandler() {
                        @Override
                        public void onSuccess() {
                            ping(params);
                        }

                        @Override
                        public void onFailure(@NonNull Throwable e) {

                        }
                    });
                }
            }
        };

        runRequest(RequestMethodType.POST, fullUrl, params, listener);
    }

    /**
     * Posts the shared secret and appId to the key store and, unlike
     * provisionAccessKeysWithoutSetting, stores the returned key and secret on the singleton and
     * saves them. A missing key or secret each fails with its own message.
     */
    void provisionAccessKeys(@NonNull final CompletionHandler complete) {
        String url = "";
        try {
            // A null appKey makes String.replace throw NullPointerException, which is reported
            // below as an application key issue.
            url = authUrl.replace("{appkey}", appKey);
        }
        catch (Exception e) {
            complete.onFailure(new Exception("Attempting to provision keys - application key has an issue: " + e.getMessage()));
            return;
        }

        HashMap<String, Object> params = new HashMap<>();
        params.put("open_shared_key_secret", this.sharedSecret);
        params.put("context", this.appId());

        RequestTaskListener listener = new RequestTaskListener() {
            @Override
            public void requestCompleted(String json) {
                if (json == null) {
                    complete.onFailure(new Exception("Provisioning Keys resulted in null result from server."));
                    return;
                }

                JSONObject result = null;
                try {
                    result = new JSONObject(json);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    complete.onFailure(new Exception("Provisioning Keys server result, conversion to json generated exception: " + e.getMessage()));
                    return;
                }

                String key = "";
                String secret = "";

                try {
                    key = (String) result.get("key");
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    complete.onFailure(new Exception("Provisioning Keys server result, fetching key generated exception: " + e.getMessage()));
                    return;
                }
                try {
                    secret = (String) result.get("secret");
                }
                catch (JSONException e) {
                    complete.onFailure(new Exception("Provisioning Keys server result, fetching secret generated exception: " + e.getMessage()));
                    return;
                }

                try {
                    ServerApi.getInstance().sharedAccessKey = key;
                    // setSharedAccessKeySecret also rebuilds mac, so signatures use the new pair
                    // from here on.
                    ServerApi.getInstance().setSharedAccessKeySecret(secret);
                }
                catch (Exception e) {
                    complete.onFailure(new Exception("Provisioning Keys server result, setting shared access keys generated exception: " + e.getMessage()));
                    return;
                }

                ServerApi.getInstance().save();
                complete.onSuccess();
            }
        };

        runRequest(RequestMethodType.POST, url, params, listener);

    }

    /**
     * Rebuilds the whole server state: it clears sharedAccessKey, provisions new keys, registers
     * with the given token, activates, then reinstalls every favorite location. Each step needs
     * the one before: register needs a key, activate the subscriber id that register stores, and
     * the locations an active subscriber. The first failure ends the chain.
     */
    void reRegisterForAlerts(final String deviceToken, final CompletionHandler complete) {
        // Cleared so the old key is not kept while new keys are fetched; provisionAccessKeys sets
        // it again on success.
        this.sharedAccessKey = null;
        provisionAccessKeys(new CompletionHandler() {
            @Override
            public void onSuccess() {
                register(deviceToken, new CompletionHandler() {
                    @Override
                    public void onSuccess() {
                        activate(new PostCompletionHandler() {
                            @Override
                            public void onSuccess(JSONObject json) {
                                List<BSLocationModel> locArray = BSFavLocManager.getInstance().getLocations();
                                // With no favorites the chain ends here; otherwise
                                // reinstallAllLocations reports the outcome.
                                if (locArray.size() > 0) {
                                    ServerApi.getInstance().reinstallAllLocations(locArray, complete);
                                }
                                else {
                                    complete.onSuccess();
                                }
                            }

                            @Override
                            public void onFailure(@NonNull Throwable e) {
                                complete.onFailure(e);
                            }
                        });
                    }

                    @Override
                    public void onFailure(@NonNull Throwable e) {
                        complete.onFailure(e);
                    }
                });
            }

            @Override
            public void onFailure(@NonNull Throwable e) {
                complete.onFailure(e);
            }
        });
    }

    /**
     * Registers with the token currently held, which is null if no token has been fetched or
     * loaded yet.
     */
    public void register(@NonNull CompletionHandler complete) {
        register(this.getDeviceToken(), complete);
    }

    /**
     * Creates a subscriber with a signed POST to subscriber/ carrying the token, the app key, the
     * ANDROID_ID and an empty location list. With no access key it first provisions one and calls
     * itself again. On success it stores subscriber_id, copies server location ids onto favorites
     * with matching labels, and saves both the favorites and this object.
     */
    void register(final String deviceToken, @NonNull final CompletionHandler complete) {
        Logger.iLog(TAG, "-- Registration", getContext());
        if (this.sharedAccessKey == null) {
            Logger.iLog(TAG, "-- Provision Keys", getContext());
            provisionAccessKeys(new CompletionHandler() {
                @Override
                public void onSuccess() {
                    Logger.iLog(TAG, "Provision Keys: Success", getContext());
                    register(deviceToken, new CompletionHandler() {
                        @Override
                        public void onSuccess() {
                            Logger.iLog(TAG, "Registration: Success", getContext());
                            complete.onSuccess();
                        }

                        @Override
                        public void onFailure(@NonNull Throwable e) {
                            Logger.iLog(TAG, "Registration: Failed: " + e.getMessage(), getContext());
                            complete.onFailure(new Exception("Register resulted in an error: " + e.getMessage(), e));
                        }
                    });
                }

                @Override
                public void onFailure(@NonNull Throwable e) {
                    Logger.iLog(TAG, "Provision Keys: Failed: " + e.getMessage(), getContext());
                    complete.onFailure(new Exception("Provision Keys resulted in an error: " + e.getMessage(), e));
                }
            });
            return;
        }

        String urlPath = "subscriber/";
        String fullUrl;
        try {
            fullUrl = this.secureAlertsUrl + this.sharedAccessKey + "/" + urlPath + "?" + getFullSig(urlPath, "");
        }
        catch (Exception e) {
            complete.onFailure(e);
            return;
        }

        // The language code is sent only when the device reports one.
        String deviceLanguageCode = Util.getLanguageCodeFromDevice();

        HashMap<String, Object> params = new HashMap<>();
        params.put("delivery_token", deviceToken);
        params.put("delivery_type", "GCM");
        params.put("application_appkey", this.appKey);
        params.put("device_id", Settings.Secure.getString(ApplicationContextManager.getInstance().getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID));
        params.put("locations", new ArrayList<>());
        if (deviceLanguageCode != null) {
            params.put("language_code", deviceLanguageCode);
        }

        RequestTaskListener listener = new RequestTaskListener() {
            @Override
            public void requestCompleted(String json) {
                if (json == null) {
                    complete.onFailure(new Exception("Attempt to register resulted in null result from server."));
                    return;
                }

                JSONObject result = null;
                try {
                    result = new JSONObject(json);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    complete.onFailure(new Exception("Attempt to register, converting result from server resulted in exception: " + e.getMessage()));
                    return;
                }
                evaluateKeys(result, "register", new EvaluateKeyCompletionHandler() {
                    @Override
                    public void actionWasRequired() {
                        register(deviceToken, complete);
                    }

                    @Override
                    public void noActionRequired(JSONObject json) {
                        JSONObject subscriber;
                        try {
                            subscriber = json.getJSONObject("subscriber");
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                            complete.onFailure(new Exception("Attempt to register resulted in exception with subscription hash.", e));
                            return;
                        }
                        if (subscriber == null) {
                            complete.onFailure(new Exception("Attempt to register resulted in null subscription hash."));
                            return;
                        }

                        try {
                            ServerApi.this.subscriptionId = (String) subscriber.get("subscriber_id");
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                            complete.onFailure(new Exception("Attempt to register resulted in null subscriber id."));
                            return;
                        }

                        JSONArray locations;
                        try {
                            locations = subscriber.getJSONArray("locations");
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                            complete.onFailure(new Exception("Attempt to register resulted in null locations."));
                            return;
                        }

                        // match server locations to favorites by label and store their server ids
                        if (locations != null) {
                            for (int i = 0; i < locations.length(); i++) {
                                JSONObject serverLocation;
                                try {
                                    serverLocation = locations.getJSONObject(i);
                                }
                                catch (JSONException e) {
                                    e.printStackTrace();
                                    // A malformed entry is skipped and the remaining entries are
                                    // still matched.
                                    continue;
                                }

                                String label = null;
                                try {
                                    label = (String) serverLocation.get("label");
                                }
                                catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // A missing label leaves label null, and that null is still passed
                                // to getLocationForName.
                                BaseLocationModel favorite = BSFavLocManager.getInstance().getLocationForName(label);
                                if (favorite != null) {
                                    try {
                                        // A missing location_id is only logged, and the favorite
                                        // keeps its previous uuid.
                                        favorite.setUuid((String) serverLocation.get("location_id"));
                                    }
                                    catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        // Saving both after the loop stores the subscriber id and the copied
                        // location ids together.
                        BSFavLocManager.getInstance().save();
                        ServerApi.getInstance().save();
                        complete.onSuccess();
                    }

                    @Override
                    public void onFailure(@NonNull Throwable e) {
                        complete.onFailure(e);
                    }
                });
            }
        };

        runRequest(RequestMethodType.POST, fullUrl, params, listener);
    }

    /**
     * Brings the subscriber to the active state from wherever it stands: with no key it
     * provisions, registers and activates; with a key but no subscriber id it registers and
     * activates; with both it only activates. When alertsActive is already true it succeeds at
     * once with null and sends nothing.
     */
    public void registerAndActivate(@NonNull final PostCompletionHandler complete) {
        if (!this.alertsActive) {
            if (this.sharedAccessKey == null) {
                provisionAccessKeys(new CompletionHandler() {
                    @Override
                    public void onSuccess() {
                        register(deviceToken, new CompletionHandler() {
                            @Override
                            public void onSuccess() {
                                activate(complete);
                            }

                            @Override
                            public void onFailure(@NonNull Throwable e) {
                                complete.onFailure(new Exception("Register resulted in an error: " + e.getMessage(), e));
                            }
                        });
                    }

                    @Override
                    public void onFailure(@NonNull Throwable e) {
                        complete.onFailure(new Exception("Provision Keys resulted in an error: " + e.getMessage(), e));
                    }
                });
            }
            else if (this.getSubscriptionId() == null) {
                register(deviceToken, new CompletionHandler() {
                    @Override
                    public void onSuccess() {
                        activate(new PostCompletionHandler() {
                            @Override
                            public void onSuccess(JSONObject json) {
                                complete.onSuccess(json);
                            }

                            @Override
                            public void onFailure(@NonNull Throwable e) {
                                complete.onFailure(e);
                            }
                        });
                    }

                    @Override
                    public void onFailure(@NonNull Throwable e) {
                        complete.onFailure(new Exception("Register resulted in an error: " + e.getMessage(), e));
                    }
                });
            }
            else {
                activate(new PostCompletionHandler() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        complete.onSuccess(json);
                    }

                    @Override
                    public void onFailure(@NonNull Throwable e) {
                        complete.onFailure(e);
                    }
                });
            }
        }
        else {
            complete.onSuccess(null);
        }
    }

    /**
     * Sends locations one at a time: it copies the list, takes the first, runs initOnServer on it,
     * and recurses on the rest when that succeeds. Three locations give three sequential calls and
     * then onSuccess; the first failure stops the rest. Each element must be a
     * BSAlertsLocationModel to pass the cast.
     */
    void reinstallAllLocations(List<BSLocationModel> locations, @NonNull final CompletionHandler complete) {
        // The copy leaves the caller's list unchanged while entries are removed from it.
        final ArrayList<BSLocationModel> locsToInstall = new ArrayList<>(locations);
        // An empty list, given at the start or left after the last removal, ends the recursion
        // with onSuccess.
        if (locsToInstall.size() == 0) {
            complete.onSuccess();
            return;
        }

        BSAlertsLocationModel loc = (BSAlertsLocationModel)locsToInstall.get(0);
        locsToInstall.remove(0);
        loc.initOnServer(new CompletionHandler() {
            @Override
            public void onSuccess() {
                reinstallAllLocations(locsToInstall, complete);
            }

            @Override
            public void onFailure(@NonNull Throwable e) {
                complete.onFailure(e);
            }
        });
    }

    /**
     * Signed GET of subscriber/<id>/notices; after evaluateKeys the reply is returned unchanged.
     */
    public void retrieveAlerts(@NonNull final PostCompletionHandler complete) {
        if (this.subscriptionId == null || this.subscriptionId.isEmpty()) {
            complete.onFailure(new Exception("Failure to retrieve alerts with server but to empty subscription id."));
            return;
        }

        String urlPath = "subscriber/" + this.subscriptionId + "/notices";
        String full_url;
        try {
            full_url = this.secureAlertsUrl + this.sharedAccessKey + "/" + urlPath + "?" + getFullSig(urlPath, "");
        }
        catch (Exception e) {
            complete.onFailure(e);
            return;
        }

        RequestTaskListener listener = new RequestTaskListener() {
            @Override
            public void requestCompleted(String json) {
                if (json == null) {
                    complete.onFailure(new Exception("Retrieving Alerts resulted in null from server."));
                    return;
                }

                JSONObject result = null;
                try {
                    result = new JSONObject(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                    complete.onFailure(new Exception("Retrieving Alerts resulted in json exception from server."));
                    return;
                }
                evaluateKeys(result, "retrieve alerts", new EvaluateKeyCompletionHandler() {
                    @Override
                    public void actionWasRequired() {
                        retrieveAlerts(complete);
                    }

                    @Override
                    public void noActionRequired(JSONObject json) {
                        complete.onSuccess(json);
                    }

                    @Override
                    public void onFailure(@NonNull Throwable e) {
                        complete.onFailure(e);
                    }
                });
            }
        };

        runRequest(RequestMethodType.GET, full_url, null, listener);
    }

    /**
     * Signed GET of subscriber/<id>/locations with logging at each step; otherwise the same flow
     * as retrieveAlerts.
     */
    public void retrieveLocations(@NonNull final PostCompletionHandler complete) {
        if (this.subscriptionId == null || this.subscriptionId.isEmpty()) {
            complete.onFailure(new Exception("Failure to retrieve locations with server but to empty subscription id."));
            Logger.iLog("BSCombo!", "server API retrieveLocations failure. subscriptionID: " + this.subscriptionId, this.getContext());
            return;
        }

        String urlPath = "subscriber/" + this.subscriptionId + "/locations";

        String full_url;
        try {
            full_url = this.secureAlertsUrl + this.sharedAccessKey + "/" + urlPath + "?" + getFullSig(urlPath, "");

            Logger.iLog("BSCombo!", "server API retrieveLocations url. secureAlertsURL: " + secureAlertsUrl + " sharedAccessKey: " + sharedAccessKey + " subscriptionID: " + subscriptionId, this.getContext());
        }
        catch (Exception e) {
            Logger.iLog("BSCombo!", "server API retrieveLocations url failure.", this.getContext());
            complete.onFailure(e);
            return;
        }

        RequestTaskListener listener = new RequestTaskListener() {
            @Override
            public void requestCompleted(String json) {
                if (json == null) {
                    Logger.iLog("BSCombo!", "server API onPostExecute failure. Result null", getContext());
                    complete.onFailure(new Exception("Retrieving Locations resulted in null from server."));
                    return;
                }

                JSONObject result = null;
                try {
                    result = new JSONObject(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                    complete.onFailure(new Exception("Retrieving Locations resulted in json exception from server."));
                    return;
                }
                evaluateKeys(result, "retrieve locations", new EvaluateKeyCompletionHandler() {
                    @Override
                    public void actionWasRequired() {
                        retrieveLocations(complete);
                    }

                    @Override
                    public void noActionRequired(JSONObject json) {
                        complete.onSuccess(json);
                    }

                    @Override
                    public void onFailure(@NonNull Throwable e) {
                        complete.onFailure(e);
                    }
                });
            }
        };

        runRequest(RequestMethodType.GET, full_url, null, listener);
    }

    /**
     * Writes a ServerApiData snapshot of the singleton as pretty-printed JSON under server_api.
     * commit writes synchronously and returns whether it succeeded, which is only logged. With
     * Gson's default settings null fields are left out of the string, so load later finds them
     * absent.
     */
    public void save() {
        Context context = ApplicationContextManager.getInstance().getAppContext();
        SharedPreferences sp = context.getSharedPreferences("com.sybemex.forecastsdk.forecast", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(ServerApi.ServerApiData.class, new ServerApiDataSerializer());
        gsonBuilder.setPrettyPrinting();
        Gson gson = gsonBuilder.create();

        String gsonString = gson.toJson(new ServerApiData(sharedNotificationManger));
        editor.putString("server_api", gsonString);
        boolean saveResult = editor.commit();
        Logger.iLog("ServerApi", "Save (ServerApi): " + (saveResult ? "worked" : "failed"), getContext());
    }

    /**
     * Looks up a place through the /v1 geocode reports of the main host, signed with
     * getLocationsSig and with no subscriber needed. An all-digit term goes to
     * address.json?location=, anything else to city.json?name=: 10001 takes the address form,
     * while New York encodes to New+York and takes the city form. The parsed reply is returned
     * without going through evaluateKeys.
     */
    public void searchLocations(String search_term, @NonNull final PostCompletionHandler complete) {

        try {
            URLEncoder.encode(search_term, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String full_url = "";
        String urlEncodedSearchTerm = "";
        try
        {
            urlEncodedSearchTerm = URLEncoder.encode(search_term, "UTF-8");

            String city_string = "https://" + getContext().getString(R.string.hostName) + "/v1/" + this.sharedAccessKey + "/reports/geocode/city.json?name=" + urlEncodedSearchTerm + "&" + getLocationsSig();
            String zip_string = "https://" + getContext().getString(R.string.hostName) + "/v1/" + this.sharedAccessKey + "/reports/geocode/address.json?location=" + urlEncodedSearchTerm + "&" + getLocationsSig();
            // Both URLs are built, each with its own signature, and the digit test on the encoded
            // term picks one.
            full_url = urlEncodedSearchTerm.matches("[0-9]+") ? zip_string : city_string;
        }
        catch (Exception e) {
            complete.onFailure(e);
            return;
        }

        RequestTaskListener listener = new RequestTaskListener() {
            @Override
            public void requestCompleted(String json) {
                Logger.eLog("RESP: ", json, getContext());
                if (json == null) {
                    complete.onFailure(new Exception("Search locations returned a null result"));
                    return;
                }

                JSONObject result = null;
                try {
                    result = new JSONObject(json);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    complete.onFailure(new Exception("Search locations server result conversion to json generated an exception: " + e.getMessage()));
                    return;
                }
                complete.onSuccess(result);
            }
        };

        runRequest(RequestMethodType.GET, full_url, null, listener);
    }

    public void setAlertsActive(Boolean alertsActive) {
        this.alertsActive = alertsActive;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    /**
     * Stores the token and sends it to the server; only a successful update sets the
     * firebase_token flag and saves, and a failure leaves the flag as it was.
     */
    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
        final SharedPreferences sp = ApplicationContextManager.getInstance().getAppContext().getSharedPreferences("com.sybemex.forecastsdk.forecast", Context.MODE_PRIVATE);

        updateNewDeviceToken(this.deviceToken, new CompletionHandler() {
            @Override
            public void onSuccess() {
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("firebase_token", true);
                editor.apply();
                save();
            }

            @Override
            public void onFailure(@NonNull Throwable e) {

            }
        });
    }

    /**
     * Sets the key without touching mac; the matching secret must be set through
     * setSharedAccessKeySecret before any signing, as loadData does.
     */
    public void setSharedAccessKey(String sharedAccessKey) {
        this.sharedAccessKey = sharedAccessKey;
    }

    /**
     * Stores the secret and rebuilds mac from it. If initMac fails, as for a null or empty secret,
     * the error is only printed and the earlier mac stays in place.
     */
    public void setSharedAccessKeySecret(String sharedAccessKeySecret) {
        this.sharedAccessKeySecret = sharedAccessKeySecret;
        Logger.iLog("BSCombo!", "ServerApi setSharedAccessKeySecret with key: " + (sharedAccessKeySecret != null ? "[redacted]" : "null"), this.getContext());

        try {
            this.mac = initMac(sharedAccessKeySecret);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setSharedSecret(String sharedSecret) {
        this.sharedSecret = sharedSecret;
    }

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    /**
     * Forwards the pair to SDKConfiguration at once, even when either key is null, unlike the
     * single-key setters.
     */
    public void setVelocityKeys(String velocityPublicKey, String velocityPrivateKey) {
        this.velocityPublicKey = velocityPublicKey;
        this.velocityPrivateKey = velocityPrivateKey;
        SDKConfiguration.setSharedAccessKeyAndSecret(this.velocityPublicKey, this.velocityPrivateKey);
    }

    /**
     * Forwards the pair only when both are non-null, so loadData's two calls forward it once, on
     * the second.
     */
    public void setVelocityPrivateKey(String velocityPrivateKey) {
        this.velocityPrivateKey = velocityPrivateKey;
        if (this.velocityPublicKey != null && this.velocityPrivateKey != null) {
            SDKConfiguration.setSharedAccessKeyAndSecret(this.velocityPublicKey, this.velocityPrivateKey);
        }
    }

    public void setVelocityPublicKey(String velocityPublicKey) {
        this.velocityPublicKey = velocityPublicKey;
        if (this.velocityPublicKey != null && this.velocityPrivateKey != null) {
            SDKConfiguration.setSharedAccessKeyAndSecret(this.velocityPublicKey, this.velocityPrivateKey);
        }
    }

    /**
     * Moves the subscriber to a new key pair. The URL is built and signed with the new key and a
     * Mac from the new secret, while the body proves the old key: old_access_key is the HMAC of
     * the current key under the current mac, in base64. Any non-null reply stores and saves the
     * new pair; the reply is not passed to evaluateKeys.
     */
    public void updateAccessKeys(final String new_access_key, final String new_access_key_secret, @NonNull final CompletionHandler complete) {
        if (this.subscriptionId == null || this.subscriptionId.isEmpty()) {
            complete.onFailure(new Exception("Failure to update access keys with server but to empty subscription id."));
            return;
        }

        Mac newMac = null;
        try {
            // The new Mac is built before anything else, so a bad secret fails before any request
            // is made.
            newMac = initMac(new_access_key_secret);
        }
        catch (Exception e) {
            complete.onFailure(e);
            return;
        }
        String urlPath = "subscriber/" + this.subscriptionId;
        String fullUrl;
        try {
            fullUrl = this.secureAlertsUrl + new_access_key + "/" + urlPath + "?" + getFullSig(urlPath, "", new_access_key, newMac);
        }
        catch (Exception e) {
            complete.onFailure(e);
            return;
        }

        // Signs the current key with the current mac, so both must already be set when this runs.
        String oldAccessKey = Util.base64encode(this.mac.doFinal(this.sharedAccessKey.getBytes()), false);
        // Replacing / with _ and + with - gives the URL-safe base64 alphabet: a+b/ becomes a-b_.
        oldAccessKey = oldAccessKey.replace("/", "_");
        oldAccessKey = oldAccessKey.replace("+", "-");

        HashMap<String, Object> params = new HashMap<>();
        params.put("old_access_key", oldAccessKey);

        RequestTaskListener listener = new RequestTaskListener() {
            @Override
            public void requestCompleted(String json) {
                JSONObject result = null;
                try {
                    result = json != null ? new JSONObject(json) : null;
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    complete.onFailure(e);
                    return;
                }

                if (result != null) {
                    try {
                        // The fields switch only once the server has replied, so requests sent
                        // before then still use the old pair.
                        ServerApi.getInstance().sharedAccessKey = new_access_key;
                        ServerApi.getInstance().setSharedAccessKeySecret(new_access_key_secret);
                    } catch (Exception e) {
                        complete.onFailure(e);
                        return;
                    }
                    ServerApi.getInstance().save();
                    complete.onSuccess();
                }
                else {
                    String errMsg = "Updating access keys failed due to null json in result";
                    Logger.iLog(kLogTag,errMsg, getContext());
                    complete.onFailure( new Exception(errMsg));
                }
            }
        };

        runRequest(RequestMethodType.PUT, fullUrl, params, listener);

    }

    /**
     * Sends the map from locationHashMap without its active entry in a signed PUT to
     * subscriber/<id>/locations/<uuid>, and repeats itself after a key recovery.
     */
    public void updateLocation(final BSAlertsLocationModel location, @NonNull final PostCompletionHandler complete) {
        if (this.subscriptionId == null || this.subscriptionId.isEmpty()) {
            complete.onFailure(new Exception("Failure to update location with server but to empty subscription id."));
            return;
        }

        String urlPath = String.format("subscriber/%s/locations/%s", this.subscriptionId, location.getUuid());
        String fullUrl;
        try {
            fullUrl = this.secureAlertsUrl  + this.sharedAccessKey + "/" + urlPath + "?" + getFullSig(urlPath, "");
        }
        catch (Exception e) {
            complete.onFailure(e);
            return;
        }

        HashMap<String, Object> params = locationHashMap(location);
        params.remove("active");

        RequestTaskListener listener = new RequestTaskListener() {
            @Override
            public void requestCompleted(String json) {
                if (json == null) {
                    complete.onFailure(new Exception("Update location resulted in null from server."));
                    return;
                }

                JSONObject result = null;
                try {
                    result = new JSONObject(json);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    complete.onFailure(new Exception("Update location resulted in json exception from server.", e));
                    return;
                }
                evaluateKeys(result, "update a location", new EvaluateKeyCompletionHandler() {
                    @Override
                    public void actionWasRequired() {
                        updateLocation(location, complete);
                    }

                    @Override
                    public void noActionRequired(JSONObject json) {
                        complete.onSuccess(json);
                    }

                    @Override
                    public void onFailure(@NonNull Throwable e) {
                        complete.onFailure(e);
                    }
                });
            }
        };

        runRequest(RequestMethodType.PUT, fullUrl, params, listener);
    }

    /**
     * PUTs the token with delivery_type GCM to subscriber/<id> and reports success without the
     * reply. It fails at once when no subscriber id is held, as on a first launch before register.
     */
    void updateNewDeviceToken(final String deviceToken, @NonNull final CompletionHandler complete) {

        if (this.subscriptionId == null || this.subscriptionId.isEmpty()) {
            complete.onFailure(new Exception("Failure to update device token with server but to empty subscription id."));
            return;
        }

        String urlPath = "subscriber/" + this.subscriptionId;
        String fullUrl;
        try {
            fullUrl = this.secureAlertsUrl + this.sharedAccessKey + "/" + urlPath + "?" + getFullSig(urlPath, "");
        }
        catch (Exception e) {
            complete.onFailure(e);
            return;
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("delivery_token", deviceToken);
        params.put("delivery_type", "GCM");

        RequestTaskListener listener = new RequestTaskListener() {
            @Override
            public void requestCompleted(String json) {
                if (json == null) {
                    complete.onFailure(new Exception("Attempting to update device token resulted in a null return."));
                    return;
                }

                JSONObject result = null;
                try {
                    result = new JSONObject(json);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    complete.onFailure(new Exception("Attempting to update device token, json did not contain subscriber"));
                    return;
                }
                evaluateKeys(result, "update device token", new EvaluateKeyCompletionHandler() {
                    @Override
                    public void actionWasRequired() {
                        updateNewDeviceToken(deviceToken, complete);
                    }

                    @Override
                    public void noActionRequired(JSONObject json) {
                        complete.onSuccess();
                    }

                    @Override
                    public void onFailure(@NonNull Throwable e) {
                        complete.onFailure(e);
                    }
                });
            }
        };

        runRequest(RequestMethodType.PUT, fullUrl, params, listener);
    }

    /**
     * PUTs language_code to subscriber/<id>; a null code is sent as an empty string.
     */
    void updateNewLanguageCode(final String languageCode, @NonNull final PostCompletionHandler complete) {
        if (this.subscriptionId == null || this.subscriptionId.isEmpty()) {
            complete.onFailure(new Exception("Failure to update language code with server but to empty subscription id."));
            return;
        }

        String urlPath = "subscriber/" + this.subscriptionId;
        String fullUrl;
        try {
            fullUrl = this.secureAlertsUrl + this.sharedAccessKey + "/" + urlPath + "?" + getFullSig(urlPath, "");
        }
        catch (Exception e) {
            complete.onFailure(e);
            return;
        }

        HashMap<String, Object> params = new HashMap<String, Object>();
        if (null != languageCode) {
            params.put("language_code", languageCode);
        } else {
            params.put("language_code", "");
        }

        RequestTaskListener listener = new RequestTaskListener() {
            @Override
            public void requestCompleted(String json) {
                if (json == null) {
                    complete.onFailure(new Exception("Attempting to update language code resulted in a null return."));
                    return;
                }

                JSONObject result = null;
                try {
                    result = new JSONObject(json);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    complete.onFailure(new Exception("Attempting to update language code, json did not contain subscriber"));
                    return;
                }
                evaluateKeys(result, "update language code", new EvaluateKeyCompletionHandler() {
                    @Override
                    public void actionWasRequired() {
                        updateNewLanguageCode(languageCode, complete);
                    }

                    @Override
                    public void noActionRequired(JSONObject json) {
                        complete.onSuccess(json);
                    }

                    @Override
                    public void onFailure(@NonNull Throwable e) {
                        complete.onFailure(e);
                    }
                });
            }
        };

        runRequest(RequestMethodType.PUT, fullUrl, params, listener);
    }

    /**
     * Sends one subscription profile, made of the location's uuid and its list from
     * getSubscriptionListForServer, as subscription_profiles in a signed PUT to
     * subscriber/<id>/locations/subscriptions. The logged entry count is therefore always 1.
     */
    public void updateSubscriptions(final BSAlertsLocationModel location, @NonNull final PostCompletionHandler complete) {
        if (this.subscriptionId == null || this.subscriptionId.isEmpty()) {
            complete.onFailure(new Exception("Failure to update subscriptions with server but to empty subscription id."));
            return;
        }

        String urlPath = "subscriber/" + this.subscriptionId + "/locations/subscriptions";

        String fullUrl;
        try {
            fullUrl = this.secureAlertsUrl + this.sharedAccessKey + "/" + urlPath + "?" + getFullSig(urlPath, "");
        }
        catch (Exception e) {
            complete.onFailure(e);
            return;
        }

        Logger.iLog("BSCombo! ServerApi", "Attempting to update subscriptions using url - " + fullUrl, getContext());
        ArrayList<HashMap<String,Object>> profiles = new ArrayList<>();
        HashMap<String, Object> profile = new HashMap<>();
        profile.put("location_id", location.getUuid());
        profile.put("subscriptions", location.getSubscriptionListForServer());
        profiles.add(profile);
        Logger.iLog("BSCombo! ServerApi", "Attempting to update subscriptions for " + profiles.size() + " entries.", getContext());

        HashMap<String,Object> params = new HashMap<>();
        params.put("subscription_profiles", profiles);

        RequestTaskListener listener = new RequestTaskListener() {
            @Override
            public void requestCompleted(String json) {
                if (json == null) {
                    Logger.iLog(kLogTag, "Subscription update failed due to null result", getContext());
                    complete.onFailure(new Exception("Subscription update failed due to null result from server"));
                    return;
                }

                JSONObject result = null;
                try {
                    result = new JSONObject(json);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    complete.onFailure(new Exception("Subscription update failed due to json exception", e));
                    return;
                }
                evaluateKeys(result, "update subscriptions", new EvaluateKeyCompletionHandler() {
                    @Override
                    public void actionWasRequired() {
                        updateSubscriptions(location, complete);
                    }

                    @Override
                    public void noActionRequired(JSONObject json) {
                        complete.onSuccess(json);
                    }

                    @Override
                    public void onFailure(@NonNull Throwable e) {
                        complete.onFailure(e);
                    }
                });
            }
        };

        runRequest(RequestMethodType.PUT, fullUrl, params, listener);
    }

    /**
     * Alerts count as in use whenever a shared secret is set, empty or not.
     */
    public Boolean usingAlerts() {
        return (this.sharedSecret != null);
    }

    public Boolean usingVelocity() {
        return (this.velocityPublicKey != null && this.velocityPrivateKey != null);
    }

    /**
     * Writes every stored field under its full name, with alertsActive under loggedIn, which the
     * deserializer reads back. junit's Assert throws AssertionFailedError at run time when src or
     * context is null.
     */
    static public class ServerApiDataSerializer implements JsonSerializer<ServerApi.ServerApiData> {
        @Override
        public JsonElement serialize(ServerApi.ServerApiData src, Type typeOfSrc, JsonSerializationContext context) {
            Assert.assertNotNull("ServerApiDataSerializer asked to serialize null data.", src);
            Assert.assertNotNull("ServerApiDataSerializer asked to serialize data with a null context.", context);

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("deviceToken", src.deviceToken);
            jsonObject.addProperty("subscriptionId", src.subscriptionId);
            jsonObject.addProperty("appKey", src.appKey);
            jsonObject.addProperty("sharedSecret", src.sharedSecret);
            jsonObject.addProperty("sharedAccessKey", src.sharedAccessKey);
            jsonObject.addProperty("sharedAccessKeySecret", src.sharedAccessKeySecret);
            jsonObject.addProperty("languageCode", src.languageCode);
            jsonObject.addProperty("loggedIn", src.alertsActive);
            jsonObject.addProperty("velocityPublicKey", src.velocityPublicKey);
            jsonObject.addProperty("velocityPrivateKey", src.velocityPrivateKey);
            return jsonObject;
        }
    }

    /**
     * Inner, non-static, and holding the manager whose languageCode serves as a fallback; Gson
     * reaches it through the registration in load.
     */
    class ServerApiDataDeserializer implements JsonDeserializer<ServerApi.ServerApiData> {

        private ServerApi manager;

        public ServerApiDataDeserializer(@NonNull ServerApi manager) {
            Assert.assertNotNull("ServerApiDataDeserializer initialized with a null manager.", manager);
            this.manager = manager;
        }

        @Override
        public ServerApi.ServerApiData deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            JsonObject jsonObject = (JsonObject) json;
            return new ServerApi.ServerApiData(jsonObject, context, manager);
        }
    }

    /**
     * Snapshot of the fields that save writes and load restores. One constructor copies them from
     * a manager, the other reads them from JSON, and loadData pushes them back into a manager
     * through its setters so mac and the velocity configuration are rebuilt.
     */
    public static class ServerApiData implements Serializable {
        private String deviceToken;
        private String subscriptionId;
        private String appKey;
        private String sharedSecret;
        private String sharedAccessKey;
        private String sharedAccessKeySecret;
        private String velocityPublicKey;
        private String velocityPrivateKey;
        private boolean alertsActive;
        private String languageCode;

        public ServerApiData(ServerApi manager) {
            Assert.assertTrue("ServerApiData initialized with a null manager.", manager != null);
            this.deviceToken = manager.deviceToken;
            this.subscriptionId = manager.subscriptionId;
            this.appKey = manager.appKey;
            this.sharedSecret = manager.sharedSecret;
            this.sharedAccessKey = manager.sharedAccessKey;
            this.sharedAccessKeySecret = manager.sharedAccessKeySecret;
            this.velocityPublicKey = manager.velocityPublicKey;
            this.velocityPrivateKey = manager.velocityPrivateKey;
            this.alertsActive = manager.alertsActive;
            this.languageCode = manager.languageCode;
        }

        /**
         * Reads each field by its full name and, when that is absent, from a single-letter key: b,
         * c, d, e, f and g for the first six fields and i for the active flag; the velocity keys
         * have no such fallback. A field absent under both names stays null, or false for the
         * flag.
         */
        public ServerApiData(JsonObject jsonObject, JsonDeserializationContext context, ServerApi manager) {
            Assert.assertTrue("NotificationManagerData initialized with a null json object.", jsonObject != null);
            Assert.assertTrue("NotificationManagerData initialized with a null context.", context != null);
            Assert.assertTrue("NotificationManagerData initialized with a null manager.", manager != null);

            JsonElement deviceTokenElement = jsonObject.get("deviceToken");
            JsonElement subscriptionIdElement = jsonObject.get("subscriptionId");
            JsonElement appKeyElement = jsonObject.get("appKey");
            JsonElement sharedSecretElement = jsonObject.get("sharedSecret");
            JsonElement sharedAccessKeyElement = jsonObject.get("sharedAccessKey");
            JsonElement sharedAccessKeySecretElement = jsonObject.get("sharedAccessKeySecret");
            JsonElement velocityPublicKeyElement = jsonObject.get("velocityPublicKey");
            JsonElement velocityPrivateKeyElement = jsonObject.get("velocityPrivateKey");
            JsonElement languageCodeElement = jsonObject.get("languageCode");
            JsonElement loggedInElement = jsonObject.get("loggedIn");

            if (deviceTokenElement != null) {
                this.deviceToken = deviceTokenElement.getAsString();
            }
            else {
                JsonElement jsonElement = jsonObject.get("b");
                if (jsonElement == null) {
                }
                else {
                    this.deviceToken = jsonElement.getAsString();
                }
            }
            if (subscriptionIdElement != null) {
                this.subscriptionId = subscriptionIdElement.getAsString();
            }
            else {
                JsonElement jsonElement = jsonObject.get("c");
                if (jsonElement == null) {
                }
                else {
                    this.subscriptionId = jsonElement.getAsString();
                }
            }
            if (appKeyElement != null) {
                this.appKey = appKeyElement.getAsString();
            }
            else {
                JsonElement jsonElement = jsonObject.get("d");
                if (jsonElement == null) {
                }
                else {
                    this.appKey = jsonElement.getAsString();
                }
            }
            if (sharedSecretElement != null) {
                this.sharedSecret = sharedSecretElement.getAsString();
            }
            else {
                JsonElement jsonElement = jsonObject.get("e");
                if (jsonElement == null) {
                }
                else {
                    this.sharedSecret = jsonElement.getAsString();
                }
            }
            if (sharedAccessKeyElement != null) {
                this.sharedAccessKey = sharedAccessKeyElement.getAsString();
            }
            else {
                JsonElement jsonElement = jsonObject.get("f");
                if (jsonElement == null) {
                }
                else {
                    this.sharedAccessKey = jsonElement.getAsString();
                }
            }
            if (sharedAccessKeySecretElement != null) {
                this.sharedAccessKeySecret = sharedAccessKeySecretElement.getAsString();
            }
            else {
                JsonElement jsonElement = jsonObject.get("g");
                if (jsonElement == null) {
                }
                else {
                    this.sharedAccessKeySecret = jsonElement.getAsString();
                }
            }
            if (velocityPublicKeyElement != null) {
                this.velocityPublicKey = velocityPublicKeyElement.getAsString();
            }
            if (velocityPrivateKeyElement != null) {
                this.velocityPrivateKey = velocityPrivateKeyElement.getAsString();
            }

            if (languageCodeElement != null) {
                this.languageCode = languageCodeElement.getAsString();
            }
            if (this.languageCode == null || this.languageCode.length() == 0) {
                this.languageCode = manager.languageCode;
            }
            this.languageCode = Util.getLanguageCodeFromDevice();
            Logger.iLog(kLogTag, "Deserial language is: " + this.languageCode, ApplicationContextManager.getInstance().getAppContext());

            if (loggedInElement != null) {
                // Gson's getAsBoolean also accepts a string element, parsing it with
                // Boolean.parseBoolean, so "TRUE" gives true and any other text false.
                this.alertsActive = loggedInElement.getAsBoolean();
            }
            else {
                JsonElement jsonElement = jsonObject.get("i");
                if (jsonElement == null) {
                }
                else {
                    this.alertsActive = jsonElement.getAsBoolean();
                }
            }

        }

        /**
         * Copies the snapshot into the manager. The device token is copied only when the manager
         * holds none, so a token set earlier in this run is kept; every other field is
         * overwritten, with null where the snapshot has null. Keys go through their setters so
         * setSharedAccessKeySecret rebuilds mac and the velocity setters can forward the pair.
         */
        public void loadData(ServerApi manager) {
            Assert.assertTrue("ServerApiData loading manager with a null manager.", manager != null);

            if (manager.deviceToken == null)
            {
                manager.deviceToken = this.deviceToken;
            }
            manager.alertsActive = this.alertsActive;
            manager.languageCode = this.languageCode;

            manager.setSubscriptionId(this.subscriptionId);
            manager.setAppKey(this.appKey);
            try {
                Logger.iLog(kLogTag, "ServerApi shared access key secret: " + (this.sharedAccessKeySecret != null ? "[redacted]" : "null"), ApplicationContextManager.getInstance().getAppContext());
                manager.setSharedSecret(this.sharedSecret);
                // The key is set before the secret, and both must be in place before the first
                // signed request.
                manager.setSharedAccessKey(this.sharedAccessKey);
                manager.setSharedAccessKeySecret(this.sharedAccessKeySecret);

            } catch (Exception e) {
                e.printStackTrace();
            }
            try {

                manager.setVelocityPublicKey(this.velocityPublicKey);
                manager.setVelocityPrivateKey(this.velocityPrivateKey);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
