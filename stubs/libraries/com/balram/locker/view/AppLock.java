/* Stand-in for the AppLock of the locker library (com.balram.locker.view), which no registry serves: the passcode,
 * stored as a SHA-256 hash in the app's private SharedPreferences file "app_lock". */
package com.balram.locker.view;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The stored passcode: set, check, remove.
 */
public class AppLock {
    private static final String KEY = "passcode_sha256";
    private final SharedPreferences prefs;

    AppLock(Context context) {
        prefs = context.getSharedPreferences("app_lock", Context.MODE_PRIVATE);
    }

    public boolean isPasscodeSet() {
        return prefs.contains(KEY);
    }

    /** Whether a passcode is set and the code is it. */
    public boolean checkPasscode(String code) {
        return hash(code).equals(prefs.getString(KEY, null));
    }

    /** Stores the code; null removes the passcode. */
    public void setPasscode(String code) {
        if (code == null) {
            prefs.edit().remove(KEY).commit();
        } else {
            prefs.edit().putString(KEY, hash(code)).commit();
        }
    }

    private static String hash(String code) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(code.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
