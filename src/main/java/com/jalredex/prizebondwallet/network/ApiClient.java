/*
 * Wraps a JSON-over-POST service: each public method puts its arguments into a JSONObject under
 * fixed field names, signs it, posts it to the base URL plus "/service/" plus the endpoint name,
 * and parses the reply into a JSONObject, or returns null when the reply is empty or not valid
 * JSON. Signing and reply handling share static state (apiKey, token and baseUrl), so every
 * ApiClient instance uses the same key, token chain and host. signRequest advances the token by
 * hashing it with the endpoint and a suffix, and handleResponse replaces the token, and on
 * rejection the key too, from each reply, so the token sent depends on every earlier signed call
 * and reply. postWithFallback switches host once when an error message holds a TLS-related word,
 * and retries once with a re-signed body when a reply is not accepted.
 */
package com.jalredex.prizebondwallet.network;

import com.jalredex.prizebondwallet.AppState;
import com.jalredex.prizebondwallet.profiles.ProfileData;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Base URL + endpoint paths + JSON API wrapper methods. */
public final class ApiClient {
    // Primary host and the fallback used after a TLS-related failure; the system property
    // prizebond.service points both at another host.
    static String baseUrl = System.getProperty("prizebond.service", "https://www.service-host.example");
    /**
     * Copied into baseUrl by postWithFallback; because baseUrl is static, every later request from
     * any instance then goes to this host.
     */
    static String fallbackBaseUrl = System.getProperty("prizebond.service", "https://www.service-host.example");
    // Substrings of an error message that trigger the switch to the fallback host.
    static String[] sslErrorKeywords = { "ssl", "cert", "handshake", "security", "host" };
    /**
     * Joined between the host and the endpoint name, so a login call posts to the base URL
     * followed by "/service/login".
     */
    static String servicePath = "/service/";
    // Key and token start empty and are filled from server responses.
    static String apiKey = "";
    /**
     * Replaced twice per round trip: signRequest overwrites it with a hash of its old value before
     * sending, and handleResponse overwrites it with the Token field of the reply.
     */
    static String token = "";
    /**
     * Read only by the static initializer, as the first piece of saltSuffix.
     */
    static String star = "*";
    /**
     * The endpoint names are assigned in the static initializer below; each is used both as the
     * last URL segment and as part of the hashed signature input, so one name must match in both
     * places.
     */
    static String initializeEndpoint;
    static String drawScheduleEndpoint;
    static String drawsEndpoint;
    static String drawResultEndpoint;
    static String signUpEndpoint;
    static String loginEndpoint;
    static String updateFirebaseTokenEndpoint;
    static String forgotPasswordEndpoint;
    static String changePasswordEndpoint;
    static String createPasswordEndpoint;
    static String editAccountEndpoint;
    static String addProfileEndpoint;
    static String deleteProfileEndpoint;
    static String walletWorthEndpoint;
    static String profilesEndpoint;
    static String addBondsEndpoint;
    static String removeBondsEndpoint;
    static String userBondsEndpoint;
    static String checkBondsEndpoint;
    static String feedbackEndpoint;
    static String emailBondsEndpoint;

    // Appended to the token and endpoint before hashing.
    static String saltSuffix = "";
    static {
        // Runs once when the class loads, before any instance method can read these fields.
        initializeEndpoint = "initialize";
        drawScheduleEndpoint = "drawschedule";
        drawsEndpoint = "draws";
        drawResultEndpoint = "drawresult";
        signUpEndpoint = "signup";
        loginEndpoint = "login";
        updateFirebaseTokenEndpoint = "updatefirebasetoken";
        forgotPasswordEndpoint = "forgotpassword";
        changePasswordEndpoint = "changepassword";
        createPasswordEndpoint = "createpassword";
        editAccountEndpoint = "editaccount";
        addProfileEndpoint = "addprofile";
        deleteProfileEndpoint = "deleteprofile";
        walletWorthEndpoint = "walletworth";
        profilesEndpoint = "profiles";
        addBondsEndpoint = "addbonds";
        removeBondsEndpoint = "removebonds";
        userBondsEndpoint = "userbonds";
        checkBondsEndpoint = "checkbonds";
        feedbackEndpoint = "feedback";
        emailBondsEndpoint = "emailbonds";
        // Must run before the next line, which reads the value set here and puts star and a second
        // fragment in front of it.
        saltSuffix = "nCB";
        saltSuffix = star + (new String("hJ0")) + saltSuffix;
    }

    /**
     * Sends one request and returns the raw reply string, or the reply from a fallback or retry
     * attempt. It makes at most three POSTs itself: the first try, one on the fallback host after
     * a TLS-related error, and one re-signed retry when handleResponse does not accept the reply.
     * Any re-login requests made by handleResponse come on top of these.
     */
    private String postWithFallback(String body, String method) {
        // One-element array handed to Network.httpRequest; its first slot is read afterwards as
        // the error message of the call.
        String[] err = new String[1];

        String result = Network.httpRequest(baseUrl + servicePath + method, "POST", body, err);

        // Only errors whose text holds one of sslErrorKeywords lead to the host switch; other
        // errors go straight on to the reply check below.
        if (err[0] != null && containsSslError(err[0])) {
            // On a TLS-related error, switch to the fallback host and retry.
            baseUrl = fallbackBaseUrl;
            // Sends the same body, already signed with the token at the time of the first try; err
            // is reused, so the reply check below sees this attempt's outcome.
            result = Network.httpRequest(baseUrl + servicePath + method, "POST", body, err);
        }

        // Retry once with a freshly signed body when the server rejects the token.
        if (!handleResponse(result)) {
            // The body still holds the Key and Token from the first signing; signRequest's put
            // calls overwrite both fields with the current values.
            String bodyToPost = buildSignedBody(body, method);
            result = Network.httpRequest(baseUrl + servicePath + method, "POST", bodyToPost, err);
            // The outcome of this check is not acted on; the retry reply is returned whether or
            // not it was accepted, so callers must read its Response field themselves.
            handleResponse(result);
        }
        return result;
    }

    // Sets Key / Token on the outgoing JSON once a key is known.
    //    token = md5("S5" + token + endpoint + suffix + "E5")
    private static String signRequest(JSONObject jsonObject, String endpoint) {
        // A JSONException from put is swallowed, so the method still returns whatever the object
        // holds at that point.
        try {
            // Before any key has been received, for example on the very first call, the body is
            // sent without Key or Token fields and the token is not advanced.
            if (apiKey != "") {
                String tokenWithMethod = token + endpoint + saltSuffix;
                // The stored token is replaced before the request is sent, so the chain moves on
                // even if the POST later fails or is never accepted.
                token = md5Hex(tokenWithMethod);
                jsonObject.put("Key", apiKey);
                jsonObject.put("Token", token);
            }
        } catch (JSONException ex) {
        }
        // The serialized object is the exact body posted, so the field names set by each caller
        // are the wire names.
        return jsonObject.toString();
    }

    /**
     * Used only for the retry in postWithFallback; it re-parses the earlier body so the original
     * fields are kept and only the signature changes.
     */
    private static String buildSignedBody(String bodyJson, String method) {
        String result = "";
        // An empty body, or one that fails to parse, gives back "" and the retry then posts an
        // empty body.
        if (bodyJson != "") {
            try {
                JSONObject ob = new JSONObject(bodyJson);
                result = signRequest(ob, method);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    // When Response is false, adopt the fresh Key/Token sent by the server.
    private boolean handleResponse(String response) {
        // Stays false on a rejected reply and also when any JSON read throws, so a reply lacking
        // Response, Key, Token or Auth leads to a retry.
        boolean handled = false;
        try {
            // An empty reply skips parsing and counts as not handled, which also triggers the
            // retry in postWithFallback.
            if (response != "") {
                JSONObject obj = new JSONObject(response);
                // getBoolean throws when Response is missing or not a boolean; the catch below
                // then returns false with no state changed.
                if (obj.getBoolean("Response")) {
                    // handled & authorized
                    token = obj.getString("Token");
                    // Reached only after Token was read, so an accepted reply without a Token
                    // field still counts as not handled.
                    handled = true;
                } else {
                    //not authorized error response.
                    apiKey = obj.getString("Key");
                    // Key and Token are stored before Auth is read, so they are kept even when the
                    // reply lacks Auth and the read below throws.
                    token = obj.getString("Token");
                    boolean auth = obj.getBoolean("Auth");
                    // With Auth false only the new Key and Token are kept and no re-login is
                    // attempted.
                    if (auth) {
                        // Log in again with the stored user.
                        ProfileData currentUser = AppState.getCurrentUser();
                        // The stored login type decides which login call is used: the User label
                        // uses the saved username and password, any other type sends the saved
                        // social identity fields.
                        if (currentUser.loginType == AppState.LoginType.User.label) {
                            // The login result is discarded; its value here is the side effect of
                            // its own postWithFallback call, which updates token from the login
                            // reply before the caller retries.
                            loginWithCredentials(currentUser.loginType, currentUser.username, currentUser.password, AppState.getFirebaseToken());
                        } else {
                            // The stored socialId is sent as UniqueId, so the social login path
                            // needs the same identity the user first logged in with.
                            login(currentUser.loginType, currentUser.socialId, currentUser.fullName, currentUser.email, currentUser.photoUrl, currentUser.userLink, AppState.getFirebaseToken());
                        }
                    }
                }
            }
        } catch (JSONException ex) {
            // Errors are printed and not rethrown; callers only see the false return value.
            ex.printStackTrace();
        }
        // True only for a reply whose Response is true and whose Token was read.
        return handled;
    }

    /**
     * Matching is a plain substring search on the lowercased message, so "Unknown Host" becomes
     * "unknown host" and is matched by the keyword "host" at index 8.
     */
    private static boolean containsSslError(String error) {
        boolean found = false;
        // Lowercasing lets one lowercase keyword list match messages in any letter case.
        String lower = error.toLowerCase();
        for (String keyword : sslErrorKeywords) {
            // The loop stops at the first keyword found; later keywords are not checked.
            final int index = lower.indexOf(keyword);
            if (index > 0) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Returns the MD5 digest of the message wrapped as "S5" + message + "E5", written as 32
     * uppercase hex characters, two per byte of the 16-byte digest.
     */
    private static String md5Hex(String message) {
        try {
            MessageDigest md = MessageDigest
                    .getInstance("MD5");
            // getBytes with no argument uses the platform default charset, so non-ASCII characters
            // in the token or endpoint hash according to that charset.
            byte[] array = md.digest(("S5"
                    + message + "E5").getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                // OR-ing with 256 forces three hex digits so substring(1, 3) keeps two: byte 0x0A
                // gives 10 | 256 = 266, "10a", then "0a"; byte -1 gives 255 | 256 = 511, "1ff",
                // then "ff".
                sb.append(Integer.toHexString((array[i] & 255) | 256)
                        .substring(1, 3));
            }
            // Uppercasing fixes the case of the hex letters, so a digit like "0a" is sent as "0A".
            return sb.toString().toUpperCase();
        } catch (NoSuchAlgorithmException e) {
        }
        // Reached only when the MD5 algorithm is unavailable; the null then becomes the new token
        // value in signRequest.
        return null;
    }

    /**
     * Sends a body holding only Key and Token when a key is known, or an empty JSON object before
     * that.
     */
    public final JSONObject getDrawSchedule() {
        JSONObject jsonResult = null;
        try {
            String method = drawScheduleEndpoint;
            JSONObject jsonObject = new JSONObject();
            String postBody = signRequest(jsonObject, method);
            String result = postWithFallback(postBody, method);
            // An empty reply leaves the result null; a reply that is not valid JSON throws, is
            // printed by the catch, and also gives null.
            if (result != "") {
                jsonResult = new JSONObject(result);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return jsonResult;
    }

    /**
     * prizeBond is sent as the PrizeBond field; the reply is returned as parsed, without checking
     * its Response flag.
     */
    public final JSONObject getDraws(int prizeBond) {
        JSONObject jsonResult = null;
        try {
            String method = drawsEndpoint;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("PrizeBond", prizeBond);
            String postBody = signRequest(jsonObject, method);
            String result = postWithFallback(postBody, method);
            if (result != "") {
                jsonResult = new JSONObject(result);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return jsonResult;
    }

    /**
     * Sends PrizeBond and DrawNo together; both are plain ints with no range check here.
     */
    public final JSONObject getDrawResult(int prizeBond, int drawNo) {
        JSONObject jsonResult = null;
        try {
            String method = drawResultEndpoint;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("PrizeBond", prizeBond);
            jsonObject.put("DrawNo", drawNo);
            String postBody = signRequest(jsonObject, method);
            String result = postWithFallback(postBody, method);
            if (result != "") {
                jsonResult = new JSONObject(result);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return jsonResult;
    }

    // ---- Bonds ----

    public final JSONObject getUserBonds(int userId, int profileId, int prizeBond) {
        JSONObject jsonResult = null;
        try {
            String method = userBondsEndpoint;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("UserId", userId);
            jsonObject.put("ProfileId", profileId);
            jsonObject.put("PrizeBond", prizeBond);
            String postBody = signRequest(jsonObject, method);
            String result = postWithFallback(postBody, method);
            if (result != "") {
                jsonResult = new JSONObject(result);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return jsonResult;
    }

    /**
     * The bonds array is embedded as a JSON array under Bonds, not as a string, and App is always
     * "A".
     */
    public final JSONObject addBonds(int userId, int profileId, int prizeBond, JSONArray bonds) {
        JSONObject jsonResult = null;
        try {
            String method = addBondsEndpoint;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("UserId", userId);
            jsonObject.put("ProfileId", profileId);
            jsonObject.put("PrizeBond", prizeBond);
            jsonObject.put("Bonds", bonds);
            jsonObject.put("App", "A");
            String postBody = signRequest(jsonObject, method);
            String result = postWithFallback(postBody, method);
            if (result != "") {
                jsonResult = new JSONObject(result);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return jsonResult;
    }

    /**
     * Unlike the bond arrays elsewhere, RemoveIds is sent as the string form of the list: ids 3
     * and 7 become the JSON string "[3, 7]", and an empty list becomes "[]".
     */
    public final JSONObject removeBonds(int userId, int prizeBond, ArrayList<Long> removeIds) {
        JSONObject jsonResult = null;
        try {
            String method = removeBondsEndpoint;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("UserId", userId);
            jsonObject.put("PrizeBond", prizeBond);
            jsonObject.put("RemoveIds", removeIds.toString());
            String postBody = signRequest(jsonObject, method);
            String result = postWithFallback(postBody, method);
            if (result != "") {
                jsonResult = new JSONObject(result);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return jsonResult;
    }

    /**
     * Carries no user or profile id; the check is keyed only by PrizeBond, DrawNo and the Bonds
     * array.
     */
    public final JSONObject checkBonds(int prizeBond, int drawNo, JSONArray bonds) {
        JSONObject jsonResult = null;
        try {
            String method = checkBondsEndpoint;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("PrizeBond", prizeBond);
            jsonObject.put("DrawNo", drawNo);
            jsonObject.put("Bonds", bonds);
            String postBody = signRequest(jsonObject, method);
            String result = postWithFallback(postBody, method);
            if (result != "") {
                jsonResult = new JSONObject(result);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return jsonResult;
    }

    // ---- Profiles ----

    public final JSONObject addProfile(int userId, int profileId, String profileTitle, String profileDescription) {
        JSONObject jsonResult = null;
        try {
            String method = addProfileEndpoint;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("UserId", userId);
            jsonObject.put("ProfileId", profileId);
            jsonObject.put("ProfileTitle", profileTitle);
            jsonObject.put("ProfileDescription", profileDescription);
            String postBody = signRequest(jsonObject, method);
            String result = postWithFallback(postBody, method);
            if (result != "") {
                jsonResult = new JSONObject(result);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return jsonResult;
    }

    /**
     * Sends both ids so the profile is named together with its owning user.
     */
    public final JSONObject deleteProfile(int userId, int profileId) {
        JSONObject jsonResult = null;
        try {
            String method = deleteProfileEndpoint;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("UserId", userId);
            jsonObject.put("ProfileId", profileId);
            String postBody = signRequest(jsonObject, method);
            String result = postWithFallback(postBody, method);
            if (result != "") {
                jsonResult = new JSONObject(result);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return jsonResult;
    }

    /**
     * The three text fields are put as given; a null value passed to put is not added as a field.
     */
    public final JSONObject editAccount(int userId, String fullName, String email, String mobileNo) {
        JSONObject jsonResult = null;
        try {
            String method = editAccountEndpoint;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("UserId", userId);
            jsonObject.put("FullName", fullName);
            jsonObject.put("Email", email);
            jsonObject.put("MobileNo", mobileNo);
            String postBody = signRequest(jsonObject, method);
            String result = postWithFallback(postBody, method);
            if (result != "") {
                jsonResult = new JSONObject(result);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return jsonResult;
    }

    /**
     * Only UserId is sent; the reply holds whatever profile data the service returns for that
     * user.
     */
    public final JSONObject getProfiles(int userId) {
        JSONObject jsonResult = null;
        try {
            String method = profilesEndpoint;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("UserId", userId);
            String postBody = signRequest(jsonObject, method);
            String result = postWithFallback(postBody, method);
            if (result != "") {
                jsonResult = new JSONObject(result);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return jsonResult;
    }

    // ---- Account ----

    public final JSONObject loginWithCredentials(String loginWith, String emailMobile, String password, String firebaseToken) {
        // Also called from handleResponse to log the stored user in again; its own
        // postWithFallback call then updates apiKey and token from the login reply.
        JSONObject jsonResult = null;
        try {
            String method = loginEndpoint;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("LoginWith", loginWith);
            jsonObject.put("Username", emailMobile);
            jsonObject.put("Password", password);
            jsonObject.put("FirebaseToken", firebaseToken);
            // Version comes from AppState at call time, not from a parameter, so both login paths
            // report the same running version.
            jsonObject.put("Version", AppState.getVersion());
            jsonObject.put("App", "A");
            String postBody = signRequest(jsonObject, method);
            String result = postWithFallback(postBody, method);
            if (result != "") {
                jsonResult = new JSONObject(result);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return jsonResult;
    }

    /**
     * The emailMobile argument is sent under the Email field name, while mobileNo travels
     * separately as MobileNo.
     */
    public final JSONObject signUp(String fullName, String emailMobile, String password, String mobileNo) {
        JSONObject jsonResult = null;
        try {
            String method = signUpEndpoint;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("FullName", fullName);
            jsonObject.put("Email", emailMobile);
            jsonObject.put("Password", password);
            jsonObject.put("MobileNo", mobileNo);
            jsonObject.put("App", "A");
            String postBody = signRequest(jsonObject, method);
            String result = postWithFallback(postBody, method);
            if (result != "") {
                jsonResult = new JSONObject(result);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return jsonResult;
    }

    /**
     * Shares the login endpoint with loginWithCredentials; the two are told apart by the field set
     * sent, UniqueId and profile details here instead of Username and Password.
     */
    public final JSONObject login(String loginWith, String uniqueId, String fullName, String email, String photoUrl, String userLink, String firebaseToken) {
        JSONObject jsonResult = null;
        try {
            String method = loginEndpoint;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("LoginWith", loginWith);
            jsonObject.put("UniqueId", uniqueId);
            jsonObject.put("FullName", fullName);
            jsonObject.put("Email", email);
            jsonObject.put("PhotoURL", photoUrl);
            jsonObject.put("UserLink", userLink);
            jsonObject.put("FirebaseToken", firebaseToken);
            jsonObject.put("Version", AppState.getVersion());
            jsonObject.put("App", "A");
            String postBody = signRequest(jsonObject, method);
            String result = postWithFallback(postBody, method);
            if (result != "") {
                jsonResult = new JSONObject(result);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return jsonResult;
    }

    /**
     * Sends the user and profile ids; the returned object is passed back unchanged for the caller
     * to read.
     */
    public final JSONObject getWalletWorth(int userId, int profileId) {
        JSONObject jsonResult = null;
        try {
            String method = walletWorthEndpoint;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("UserId", userId);
            jsonObject.put("ProfileId", profileId);
            String postBody = signRequest(jsonObject, method);
            String result = postWithFallback(postBody, method);
            if (result != "") {
                jsonResult = new JSONObject(result);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return jsonResult;
    }

    /**
     * App is always "A" here, as in the other calls that send a FirebaseToken.
     */
    public final JSONObject updateFirebaseToken(int userId, String firebaseToken) {
        JSONObject jsonResult = null;
        try {
            String method = updateFirebaseTokenEndpoint;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("UserId", userId);
            jsonObject.put("FirebaseToken", firebaseToken);
            jsonObject.put("App", "A");
            String postBody = signRequest(jsonObject, method);
            String result = postWithFallback(postBody, method);
            if (result != "") {
                jsonResult = new JSONObject(result);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return jsonResult;
    }

    /**
     * Signed like every other call, so before a key is known it goes out with just the Email
     * field.
     */
    public final JSONObject forgotPassword(String email) {
        JSONObject jsonResult = null;
        try {
            String method = forgotPasswordEndpoint;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("Email", email);
            String postBody = signRequest(jsonObject, method);
            String result = postWithFallback(postBody, method);
            if (result != "") {
                jsonResult = new JSONObject(result);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return jsonResult;
    }

    /**
     * The current password travels under Password and the new one under NewPassword.
     */
    public final JSONObject changePassword(int userId, String currentPassword, String newPassword) {
        JSONObject jsonResult = null;
        try {
            String method = changePasswordEndpoint;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("UserId", userId);
            jsonObject.put("Password", currentPassword);
            jsonObject.put("NewPassword", newPassword);
            String postBody = signRequest(jsonObject, method);
            String result = postWithFallback(postBody, method);
            if (result != "") {
                jsonResult = new JSONObject(result);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return jsonResult;
    }

    /**
     * newPassword is sent under the Password field, the same name changePassword uses for the
     * current password.
     */
    public final JSONObject createPassword(int userId, String fullName, String newPassword, String mobileNo) {
        JSONObject jsonResult = null;
        try {
            String method = createPasswordEndpoint;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("UserId", userId);
            jsonObject.put("FullName", fullName);
            jsonObject.put("Password", newPassword);
            jsonObject.put("MobileNo", mobileNo);
            String postBody = signRequest(jsonObject, method);
            String result = postWithFallback(postBody, method);
            if (result != "") {
                jsonResult = new JSONObject(result);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return jsonResult;
    }

    /**
     * Often the call where no key is known yet, in which case it goes out unsigned; a rejected
     * reply still stores the Key and Token that later calls sign with.
     */
    public final JSONObject initialize(boolean isInitialize, String version, int changeVersionId) {
        JSONObject jsonResult = null;
        try {
            String method = initializeEndpoint;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("IsInitialize", isInitialize);
            jsonObject.put("Version", version);
            // changeVersionId is sent under the field name ChangeVersion.
            jsonObject.put("ChangeVersion", changeVersionId);
            String postBody = signRequest(jsonObject, method);
            String result = postWithFallback(postBody, method);
            if (result != "") {
                jsonResult = new JSONObject(result);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return jsonResult;
    }

    /**
     * Needs no user id; the sender is named only by the FullName and Email fields.
     */
    public final JSONObject sendFeedback(String fullName, String email, String message) {
        JSONObject jsonResult = null;
        try {
            String method = feedbackEndpoint;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("FullName", fullName);
            jsonObject.put("Email", email);
            jsonObject.put("Message", message);
            jsonObject.put("App", "A");
            String postBody = signRequest(jsonObject, method);
            String result = postWithFallback(postBody, method);
            if (result != "") {
                jsonResult = new JSONObject(result);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return jsonResult;
    }

    /**
     * userName goes out as Username and toEmail as ReceiverEmail, with the bonds embedded as a
     * JSON array.
     */
    public final JSONObject emailBonds(String userName, String profileTitle, String toEmail, int prizeBond, JSONArray bonds) {
        JSONObject jsonResult = null;
        try {
            String method = emailBondsEndpoint;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("Username", userName);
            jsonObject.put("ProfileTitle", profileTitle);
            jsonObject.put("ReceiverEmail", toEmail);
            jsonObject.put("PrizeBond", prizeBond);
            jsonObject.put("Bonds", bonds);
            String postBody = signRequest(jsonObject, method);
            String result = postWithFallback(postBody, method);
            if (result != "") {
                jsonResult = new JSONObject(result);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return jsonResult;
    }
}
