/*
 * Holds the app's shared state in static fields: the current user, login type, profiles, bonds,
 * cached prize bond rows, info messages and display flags. Screens read and replace it through
 * static getters and setters. currentUser starts as a guest account when the class loads. loadData
 * refills the bond rows, info map, scroll text and privacy flag from LocalDataStore, then passes
 * two info messages to RecordTracker. Getters return the stored lists themselves, so a list
 * changed by one caller is seen by every other caller.
 */
package com.jalredex.prizebondwallet;

import com.jalredex.prizebondwallet.util.CodecUtil;
import com.jalredex.prizebondwallet.util.NamedValue;
import com.jalredex.prizebondwallet.profiles.PrizeBond;
import com.jalredex.prizebondwallet.profiles.Profile;
import com.jalredex.prizebondwallet.profiles.ProfileData;
import com.jalredex.prizebondwallet.helper.LocalDataStore;
import com.jalredex.prizebondwallet.helper.RecordTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppState {
    private static List<NamedValue> prizeBondRows = new ArrayList<>();
    private static List<PrizeBond> bonds = new ArrayList<>();

    /**
     * Both start as empty strings, so getScrollText and getNews return "" until loadData or
     * setNews runs.
     */
    private static String scrollText = "", news = "";
    private static boolean showPrivacyPolicy;

    public static boolean isInitialized() {
        return initialized;
    }

    private static boolean initialized = false, dataLoaded = false;
    private static HashMap<String, String> infoMap = new HashMap<>();
    private static String appPin = "";
    /**
     * Until setCurrentUser is called, getCurrentUserId returns 0 and getCurrentUserName returns
     * "androidguest" from this guest account.
     */
    private static ProfileData currentUser = createGuestAccount();

    public static void setCurrentUser(ProfileData currentUser) {
        AppState.currentUser = currentUser;
    }

    public static void setLoginType(LoginType loginType) {
        AppState.loginType = loginType;
    }


    private static boolean premium = false;

    public static String getVersion() {
        return "1.2.0";
    }

    private static List<Profile> profiles = new ArrayList<>();

    private static String adAppId = "YOUR_ADMOB_APP_ID";
    private static String adBannerId = "YOUR_BANNER_AD_UNIT_ID";
    private static String adInterstitialId = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    private static String adRewardId = "YOUR_REWARDED_AD_UNIT_ID";

    public enum LoginType {
        User("User"),
        Facebook("Facebook"),
        GoogleSignIn("GoogleSignIn");

        public String label;

        private LoginType(String label) {
            this.label = label;
        }
    }

    private static LoginType loginType;

    public static void setNews(String news) {
        AppState.news = news;
    }

    public static void setProfiles(List<Profile> profiles) {
        AppState.profiles = profiles;
    }

    public static void setInitialized(boolean initialized) {
        AppState.initialized = initialized;
    }


    /**
     * Reads LocalDataStore on each call instead of keeping a copy here.
     */
    public static int getChangeVersion() {
        return LocalDataStore.getInstance().getInt("ChangeVersion");
    }

    public static void setAppPin(String appPin) {
        AppState.appPin = appPin;

    }

    public static void setBonds(List<PrizeBond> bonds) {
        AppState.bonds = bonds;
    }

    public static void setPremium(boolean premium) {
        AppState.premium = premium;
    }

    public static List<NamedValue> getPrizeBondRows() {
        return prizeBondRows;
    }

    public static String getScrollText() {
        return scrollText;
    }

    public static String getNews() {
        return news;
    }

    public static boolean isShowPrivacyPolicy() {
        return showPrivacyPolicy;
    }

    public static String getAppPin() {
        return appPin;
    }

    public static String getAdAppId() {
        return adAppId;
    }

    public static String getAdInterstitialId() {
        return adInterstitialId;
    }

    public static String getAdRewardId() {
        return adRewardId;
    }

    public static boolean isDataLoaded() {
        return dataLoaded;
    }


    public static void markDataLoaded() {
        dataLoaded = true;
    }

    /**
     * Builds a new ProfileData on each call, so changing one guest account does not change
     * another.
     */
    public static ProfileData createGuestAccount() {
        ProfileData profileData = new ProfileData();
        profileData.userId = 0;
        profileData.username = "androidguest";
        profileData.fullName = "Android Guest";
        profileData.email = "androidguest@wallet.example";
        profileData.password = "";

        return profileData;
    }

    public static ProfileData getCurrentUser() {
        return currentUser;
    }

    /**
     * Throws NullPointerException if setCurrentUser was given null.
     */
    public static int getCurrentUserId() {
        return currentUser.userId;
    }

    public static String getFirebaseToken() {
        return FirebaseIDService.getFcmToken();
    }

    public static String getCurrentUserName() {
        return currentUser.username;
    }


    public static boolean isPremium() {
        return premium;
    }

    public static List<Profile> getProfiles() {
        return profiles;
    }

    public static List<PrizeBond> getBonds() {
        return bonds;
    }

    /**
     * Parses the stored PrizeBonds JSON array and the InfoData JSON object, rebuilds prizeBondRows
     * and infoMap from them, then loads the scroll text and privacy flag.
     */
    public static void loadData() {
        try {
            // Both inputs are parsed before any field is replaced, so a malformed PrizeBonds or
            // InfoData string leaves the earlier rows and map in place.
            JSONArray prizeBonds = new JSONArray(
                    LocalDataStore.getInstance().getString("PrizeBonds")
            );
            String infoData = LocalDataStore.getInstance().getString("InfoData");
            // InfoData is passed through CodecUtil.decodeBase64 twice before being parsed as a
            // JSON object.
            infoData = CodecUtil.decodeBase64(infoData);
            infoData = CodecUtil.decodeBase64(infoData);

            JSONObject infoJson = new JSONObject(infoData);

            prizeBondRows = new ArrayList<>();
            for (int i = 0; i < prizeBonds.length(); i++) {
                // An entry with PrizeBondId 3 and Denomination "750" becomes a row with "3" and
                // "Rs.750", plus its PrizeBond number as text.
                prizeBondRows.add(new NamedValue(
                        "" + prizeBonds.getJSONObject(i).getInt("PrizeBondId"),
                        "Rs." + prizeBonds.getJSONObject(i).getString("Denomination"),
                        "" + prizeBonds.getJSONObject(i).getInt("PrizeBond")
                ));
            }

            infoMap = new HashMap<>();

            Iterator<String> it = infoJson.keys();
            while (it.hasNext()) {
                String key = it.next();
                infoMap.put(key, infoJson.getString(key));
            }

            scrollText = LocalDataStore.getInstance().getString("ScrollText");
            // If a key is absent from InfoData, infoMap.get returns null and null is passed to
            // RecordTracker.
            RecordTracker.setRewardInfoMessage(AppState.infoMap.get("RewardInfoMsg"));
            RecordTracker.setRewardFailMessage(AppState.infoMap.get("RewardFailInfoMsg"));

            showPrivacyPolicy = LocalDataStore.getInstance().getBoolean("ShowPrivacyPolicy");


        } catch (Exception ex) {
            // Any exception is printed and the rest of the method is skipped. Fields already
            // assigned keep their new values: if a row lacks PrizeBondId, prizeBondRows holds only
            // the rows before it, and infoMap keeps its earlier contents.
            ex.printStackTrace();
        }
    }
}
