/*
 * Stores strings in the app-private preferences file "vault", encrypted with an AES-GCM key that
 * lives in the Android Keystore under "kaa.v1" and is created on first use. Each value is saved as
 * the Base64 IV, a colon, and the Base64 ciphertext with its tag. All access is synchronized on
 * the instance.
 */
package com.soltatro.android;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class Vault {
    private final Context ctx;

    Vault(Context c) {
        ctx = c.getApplicationContext();
    }

    /**
     * The keystore is loaded on every call. The key is generated only when the alias is absent, so
     * later calls reuse the same key.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias("kaa.v1")) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder("kaa.v1",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey("kaa.v1", null);
    }

    synchronized void put(String id, String value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied, so the provider picks a fresh one, which is read back with getIV and
        // stored with the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        String stored = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                + Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        // commit writes synchronously and returns false on failure, which is turned into an
        // IOException.
        if (!ctx.getSharedPreferences("vault", Context.MODE_PRIVATE).edit().putString(id, stored).commit())
            throw new IOException("Protected storage write failed");
    }

    synchronized String get(String id) throws Exception {
        String stored = ctx.getSharedPreferences("vault", Context.MODE_PRIVATE).getString(id, "");
        // A missing id gives "" without touching the key.
        if (stored.isEmpty()) return "";
        String[] parts = stored.split(":", 2);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag is used. doFinal throws if the data or tag was altered or the key differs.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.DEFAULT)));
        return new String(cipher.doFinal(Base64.decode(parts[1], Base64.DEFAULT)), StandardCharsets.UTF_8);
    }

    synchronized void remove(String id) {
        // commit runs synchronously; a failed removal becomes an IllegalStateException.
        if (!ctx.getSharedPreferences("vault", Context.MODE_PRIVATE).edit().remove(id).commit()) {
            throw new IllegalStateException("Protected storage removal failed");
        }
    }
}
