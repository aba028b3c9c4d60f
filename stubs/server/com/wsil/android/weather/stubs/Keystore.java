// Stand-in for the keystore server that hands apps their shared access keys; knows the apps
// listed in stubs/data/apps.json.
package com.wsil.android.weather.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.wsil.android.weather.stubs.ReplacementServer.Reply;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers POST /v1/{appKey}/sharedkey with body {"open_shared_key_secret": s, "context": id}: a
 * fresh key pair {"key", "secret"} for a known app and its open secret, else
 * {"error_code": 403, "message"} (HTTP 200 either way).
 */
final class Keystore {

    private Keystore() {
    }

    static Reply sharedKey(HttpExchange exchange, String appKey) throws IOException, JSONException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String secret;
        try {
            secret = new JSONObject(body).optString("open_shared_key_secret", null);
        } catch (JSONException e) {
            secret = null;
        }
        JSONArray apps = new JSONArray(ReplacementServer.readData("apps.json"));
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            if (app.getString("app_key").equals(appKey)
                    && app.getString("open_secret").equals(secret)) {
                String[] pair = ReplacementServer.issueKey();
                return Reply.fresh(new JSONObject().put("key", pair[0]).put("secret", pair[1]));
            }
        }
        return Reply.fresh(new JSONObject()
                .put("error_code", 403)
                .put("message", "Unknown application key or open secret"));
    }
}
