package com.melraro.android.babyonline;

import android.content.Context;

/**
 * The session id of the current login, while the app runs.
 */
public class TokenStore {

    private static String sToken;

    /** Keeps the token, or forgets it when null. */
    public static void saveToken(Context context, String token) {
        sToken = token;
    }

    public static String getToken() {
        return sToken;
    }
}
