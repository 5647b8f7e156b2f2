package com.melraro.android.babyonline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The session id of the current login.
 */
public class TokenStore {

    private static String sToken;

    /** Keeps the token, or forgets it when null. */
    public static void saveToken(Context context, String token) {
        sToken = token;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("key-session-id", token).apply();
    }

    public static String getToken() {
        return sToken;
    }
}
