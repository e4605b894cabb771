/*
 * Stand-in for the Facebook SDK class GraphRequest.
 * Here a "me" request is answered from the token's own account, without any network: the callback
 * runs later on the main thread with {"id","name","email","picture":{"data":{"url"}}}.
 * Written for this project from the app's calls; not the vendor's code.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public final class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken token;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    /** The requested fields are not used: the answer always has the same fields. */
    public void setParameters(Bundle parameters) { }

    public void executeAsync() {
        // Unlike the SDK, no request is sent. A null token gives a null object with a response
        // that carries no error.
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONObject me = token == null ? null : toJson(token);
            callback.onCompleted(me, new GraphResponse());
        });
    }

    private static JSONObject toJson(AccessToken token) {
        try {
            JSONObject data = new JSONObject().put("url", "https://graph.example/" + token.getUserId() + "/picture");
            return new JSONObject()
                    .put("id", token.getUserId())
                    .put("name", token.name)
                    .put("email", token.email)
                    .put("picture", new JSONObject().put("data", data));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
