package com.jalredex.prizebondwallet.helper;

import android.content.Context;
import android.content.SharedPreferences;

public final class LoginPrefs {
    private static LoginPrefs instance;

    Context context;

    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    public static LoginPrefs getInstance(){
        return instance;
    }

    public static LoginPrefs getInstance(Context context){
        if(instance == null){
            instance = new LoginPrefs(context);
        }

        return instance;
    }

    private LoginPrefs(Context context){
        this.context = context;

        prefs = context.getSharedPreferences("JalreDexPref", context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public final void saveCredentials(String username, String password) {
        editor.putBoolean("IsLogin", true);
        editor.putString("Username", username);
        editor.putString("Password", password);

        editor.commit();
    }

    public final boolean isLoggedIn(){ return prefs.getBoolean("IsLogin", false); }

    public final String getUsername(){
        return prefs.getString("Username", null);
    }

    public final String getPassword(){
        return prefs.getString("Password", null);
    }

    public final void clearSession(){
        editor.clear();
        editor.commit();
    }
}
