/*
 * Singleton holding a private SharedPreferences file and its editor, with no accessors of its own.
 * Code in the same package reads prefs and writes through editor directly, as WinBondFetcher does
 * to cache downloaded draw files.
 */
package com.jalredex.prizebondwallet.helper;

import android.content.Context;
import android.content.SharedPreferences;

public final class MasterDataStore {
    private static MasterDataStore instance;

    Context context;

    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    public static MasterDataStore getInstance(){
        return instance;
    }

    public static MasterDataStore getInstance(Context context){
        if(instance == null){
            instance = new MasterDataStore(context);
        }

        return instance;
    }

    private MasterDataStore(Context context){
        this.context = context;

        prefs = context.getSharedPreferences("JalreDexMasterData", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }
}
