package com.melraro.android.babyonline;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in account, and the saved login that starts the next session.
 */
public class AppGlobals {

    /** The account as the server sent it at login, or null. */
    public static JSONObject userInfo;

    private static final String KEY_PHONE = "key-login-phone";
    private static final String KEY_PASSWORD = "key-login-password";

    /** Keeps phone and password ({phone, password}); null forgets them and the account. */
    public static void saveLogin(Context context, String[] login) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (login == null) {
            editor.remove(KEY_PHONE).remove(KEY_PASSWORD).remove("extra_user_info");
        } else {
            editor.putString(KEY_PHONE, login[0]).putString(KEY_PASSWORD, login[1]);
        }
        editor.commit();
    }

    /**
     * Puts the saved phone and password into outInfo and the saved account into userInfo.
     * False when either is missing.
     */
    public static boolean restoreLogin(Context context, String[] outInfo) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String phone = sp.getString(KEY_PHONE, null);
        String user = sp.getString("extra_user_info", null);
        if (TextUtils.isEmpty(phone) || user == null) {
            return false;
        }
        try {
            userInfo = new JSONObject(user);
        } catch (JSONException e) {
            reportException(e);
            return false;
        }
        outInfo[0] = phone;
        outInfo[1] = sp.getString(KEY_PASSWORD, "");
        return true;
    }

    public static String thumbnailUrl(String photoId) {
        return App.decodeUrl(photoId);
    }

    public static void reportException(Throwable e) {
        App.logException(e);
    }
}
