package com.dalmevik.pasnl;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A private SharedPreferences file whose values are AES-encrypted with a key derived from secureKey,
 * so a store opened with the same name and secureKey reads them back and one opened with another
 * secureKey does not. With encryptKeys, the stored key names are keyed hashes of the real ones.
 */
public class SecurePrefs {
    private static final int IV_LENGTH = 12;

    private final SharedPreferences mPrefs;
    private final SecretKeySpec mKey;
    private final boolean mEncryptKeys;

    public SecurePrefs(Context ctx, String prefName, String secureKey, boolean encryptKeys) {
        mPrefs = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        mEncryptKeys = encryptKeys;
        try {
            byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(secureKey.getBytes(StandardCharsets.UTF_8));
            mKey = new SecretKeySpec(keyBytes, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A null value removes the key. */
    public void put(String key, String value) {
        if (value == null) {
            mPrefs.edit().remove(toStoredKey(key)).apply();
        } else {
            mPrefs.edit().putString(toStoredKey(key), encrypt(value)).apply();
        }
    }

    /** Returns null when the key is absent or was stored under another secureKey. */
    public String getString(String key) {
        String stored = mPrefs.getString(toStoredKey(key), null);
        if (stored == null) {
            return null;
        }
        try {
            byte[] data = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, mKey, new GCMParameterSpec(128, data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    public void clear() {
        mPrefs.edit().clear().apply();
    }

    private String encrypt(String value) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, mKey, new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] data = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, data, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String toStoredKey(String key) {
        if (!mEncryptKeys) {
            return key;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(mKey);
            return Base64.encodeToString(mac.doFinal(key.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
