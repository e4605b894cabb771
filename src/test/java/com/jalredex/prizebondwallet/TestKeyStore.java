/*
 * Supplies an in-memory JCA provider registered as AndroidKeyStore, offering a KeyStore and an AES
 * KeyGenerator that share one map of keys. The generator must first be initialised with a
 * KeyGenParameterSpec, from which it takes the alias. Generating a key stores 32 random bytes as
 * an AES key under that alias, where the KeyStore then finds, lists and deletes it. The keys live
 * only as long as this provider object.
 */
package com.jalredex.prizebondwallet;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Test stand-in for the device's "AndroidKeyStore" provider, which Robolectric lacks: AES keys are
 * made at random and held in memory under the alias their KeyGenParameterSpec names.
 */
final class TestKeyStore extends Provider {
    /**
     * Keyed by alias; putting a second key under the same alias replaces the first.
     */
    final Map<String, Key> keys = new HashMap<>();

    TestKeyStore() {
        super("AndroidKeyStore", "1", "in-memory AndroidKeyStore for tests");
        // newInstance is overridden to build the inner classes directly, because as non-static
        // inner classes they have no no-argument constructor that reflection could call.
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new Store(); }
        });
        putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new Generator(); }
        });
    }

    final class Generator extends KeyGeneratorSpi {
        String alias;

        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
            // Only the alias is kept, and the cast fails with ClassCastException for any other
            // kind of spec.
            alias = ((android.security.keystore.KeyGenParameterSpec) spec).getKeystoreAlias();
        }

        /**
         * Only the spec form of init is accepted, since without a spec there is no alias to store
         * the key under.
         */
        @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException(); }
        @Override protected void engineInit(int keySize, SecureRandom random) { throw new UnsupportedOperationException(); }

        /**
         * Produces a 256-bit key; if engineInit was never called the alias is null and the HashMap
         * stores the key under null.
         */
        @Override protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            keys.put(alias, key);
            return key;
        }
    }

    final class Store extends KeyStoreSpi {
        /**
         * The password is ignored, and an unknown alias yields null.
         */
        @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        @Override public int engineSize() { return keys.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
        /**
         * Loading and storing do nothing because the entries exist only in the map, but the JCA
         * KeyStore still requires load to be called before use.
         */
        @Override public void engineLoad(InputStream stream, char[] password) { }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        /**
         * Only secret-key entries exist here, so no certificates or dates are ever returned.
         */
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * Keeps the key and ignores the password and chain.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { keys.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
    }
}
