/*
 * Keeps the login session in its own private SharedPreferences file: a logged-in flag, the
 * username and the password. The password is encrypted before it is stored and decrypted when it
 * is read. Like the other stores, it is a singleton that getInstance(Context) must create before
 * the no-argument getInstance is used. Encryption uses an AES key that is generated once inside
 * the Android Keystore under a fixed alias and reused after that.
 */
package com.jalredex.prizebondwallet.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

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

        prefs = context.getSharedPreferences("JalreDexPref", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public final void saveCredentials(String username, String password) {
        editor.putBoolean("IsLogin", true);
        editor.putString("Username", username);
        // encrypt returns null on any failure, so the stored password can be null while IsLogin is
        // still true.
        editor.putString("Password", encrypt(password));

        editor.commit();
    }

    public final boolean isLoggedIn(){ return prefs.getBoolean("IsLogin", false); }

    public final String getUsername(){
        return prefs.getString("Username", null);
    }

    public final String getPassword(){
        // A missing or unreadable value yields null rather than an exception.
        return decrypt(prefs.getString("Password", null));
    }

    /**
     * The password is kept AES-GCM encrypted, as Base64 of the IV and the cipher text, under a key
     * that stays in the Android Keystore. Anything that cannot be read back gives null.
     */
    private static Key passwordKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The Keystore provider takes no load parameter; null only initialises it.
        keyStore.load(null);
        // Reusing the existing key matters: a newly generated key could not decrypt passwords
        // stored under the old one.
        if (keyStore.containsAlias("LoginPassword"))
            return keyStore.getKey("LoginPassword", null);

        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder("LoginPassword", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    private static String encrypt(String password) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, passwordKey());
            // The cipher picks its own random IV. It is kept in front of the ciphertext because
            // decrypt needs it to initialise.
            byte[] iv = cipher.getIV();
            byte[] sealed = cipher.doFinal(password.getBytes("UTF-8"));
            // Layout is IV bytes, then ciphertext with the GCM tag appended. For a 12-byte IV and
            // an 8-byte password, stored is 12 + 8 + 16 = 36 bytes before Base64.
            byte[] stored = Arrays.copyOf(iv, iv.length + sealed.length);
            System.arraycopy(sealed, 0, stored, iv.length, sealed.length);
            return Base64.encodeToString(stored, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String decrypt(String stored) {
        try {
            byte[] data = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Expects the first 12 bytes to be the IV and the rest to be ciphertext plus a 128-bit
            // tag. A value that fails the tag check throws and falls to the catch, giving null.
            cipher.init(Cipher.DECRYPT_MODE, passwordKey(), new GCMParameterSpec(128, data, 0, 12));
            return new String(cipher.doFinal(data, 12, data.length - 12), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    public final void clearSession(){
        // Removes every key in this file, including the flag, username and password; the Keystore
        // key itself is left in place.
        editor.clear();
        editor.commit();
    }
}
