/*
 * Static HTTP and connectivity helpers built on OkHttp and ConnectivityManager. httpRequest
 * returns a response body as text and downloadBytes returns it as raw bytes. Each call builds its
 * own client. isOnline reports whether any network is connected.
 */
package com.jalredex.prizebondwallet.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class Network {
    /**
     * Returns the response body, or "" on any exception, in which case the exception text is
     * stored in errorHolder[0]. errorHolder must be non-null with at least one slot. The body is
     * returned whatever the HTTP status code.
     */
    public static String httpRequest(String url, String method, String content,
                                     String[] errorHolder) {

        String output = "";
        MediaType JSONType = MediaType.parse("application/json");

        try {

            // Connects within 20 seconds; a write or read timeout of 0 means OkHttp never times
            // out those phases.
            OkHttpClient client = new OkHttpClient().newBuilder().connectTimeout(20, TimeUnit.SECONDS).
                    writeTimeout(0, TimeUnit.SECONDS).
                    readTimeout(0, TimeUnit.SECONDS).
                    build();

            Request.Builder builder = new Request.Builder();
            builder.url(url);

            // Only the exact string "POST" sends content as a JSON body; any other method sends a
            // GET with no body.
            if ("POST".equals(method))
                builder.post(RequestBody.create(JSONType, content));

            Request request = builder.build();
            Response response = client.newCall(request).execute();

            output = response.body().string();

        } catch (Exception ex) {
            errorHolder[0] = ex.toString();
            ex.printStackTrace();
        }

        return output;
    }

    /**
     * Returns true if any network reported by getAllNetworkInfo is CONNECTED; a missing service or
     * any exception gives false.
     */
    public static boolean isOnline(Context context) {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo[] ni = cm.getAllNetworkInfo();
                if (ni != null) {
                    for (int i = 0; i < ni.length; i++) {
                        if (ni[i].getState() == NetworkInfo.State.CONNECTED)
                            return true;
                    }
                }
            }
        } catch (Exception ex) {

        }
        return false;
    }

    /**
     * Uses the same timeouts as httpRequest and returns null instead of bytes when the request or
     * read fails.
     */
    public static byte[] downloadBytes(String url) {
        byte[] data = null;

        try {
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(0, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .build();

            Request.Builder builder = new Request.Builder();
            builder.url(url);

            Request request = builder.build();
            Response response = client.newCall(request).execute();

            data = response.body().bytes();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return data;
    }
}
