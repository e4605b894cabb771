/*
 * Stand-in for the Facebook SDK class GraphResponse.
 * Here it only holds the JSON object a GraphRequest stand-in answered with.
 * Written for this project from the app's calls; not the vendor's code.
 */
package com.facebook;

import org.json.JSONObject;

public final class GraphResponse {

    private final JSONObject jsonObject;

    GraphResponse(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }
}
