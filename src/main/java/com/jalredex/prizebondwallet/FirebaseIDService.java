/*
 * Keeps the server's copy of this device's Firebase messaging token current for premium users.
 * onTokenRefresh reads the new token and, for premium users only, uploads it with the current user
 * id through TokenUploadTask, whose response is ignored.
 */
package com.jalredex.prizebondwallet;

import android.os.AsyncTask;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.jalredex.prizebondwallet.network.ApiClient;

import org.json.JSONObject;

public class FirebaseIDService extends FirebaseInstanceIdService
{
    /**
     * Static, so it can be called without a service instance.
     */
    public static String getFcmToken()
    {
        return FirebaseInstanceId.getInstance().getToken();
    }

    @Override
    public void onTokenRefresh()
    {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        if (AppState.isPremium())
        {
            // Send the refreshed token to the server.
            new TokenUploadTask().execute(refreshedToken);
        }
    }

    final class TokenUploadTask extends AsyncTask<String, Integer, JSONObject>
    {
        @Override
        protected JSONObject doInBackground(String[] params)
        {
            ApiClient api = new ApiClient();
            // There is no onPostExecute, so the server's reply is discarded.
            return api.updateFirebaseToken(AppState.getCurrentUserId(), params[0]);
        }
    }
}
