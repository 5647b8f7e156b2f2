/*
 * Sets up process-wide state at start: one default java.net cookie store shared by the older
 * OkHttp client and the okhttp3 client, a files root with a subfolder, and the database. It also
 * offers form encoding and a role lookup from the saved account JSON.
 */
package com.melraro.android.babyonline;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import com.squareup.okhttp.OkHttpClient;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URLEncoder;

import okhttp3.JavaNetCookieJar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application: one cookie store for both HTTP clients, and the database.
 */
public class TheApp extends Application {

    public static final OkHttpClient HTTP_CLIENT = new OkHttpClient();

    @Override
    public void onCreate() {
        super.onCreate();
        // The default handler is set first because both clients are then wired to it, so a session
        // cookie received by one is sent by the other.
        CookieHandler.setDefault(new CookieManager());
        HTTP_CLIENT.setCookieHandler(CookieHandler.getDefault());
        TheAppLike.httpClient = new okhttp3.OkHttpClient.Builder()
                .cookieJar(new JavaNetCookieJar(CookieHandler.getDefault()))
                .build();

        File root = getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is unavailable, and internal
        // storage is used instead.
        App.sRoot = (root != null ? root : getFilesDir()).getPath();
        new File(App.sRoot, "下载").mkdirs();

        BabyOnlineSQLiteOpenHelper.open(this);
    }

    /**
     * Form encoding of name, value, name, value... For example ("type", 1, "content", "a b")
     * gives "type=1&content=a+b".
     */
    public static String namesAndValuesToQueryString(Object... namesAndValues) {
        StringBuilder sb = new StringBuilder();
        try {
            // Pairs are read two at a time, and a trailing name with no value is dropped: ("a", 1,
            // "b") gives "a=1". A null element is written as "null".
            for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
                if (sb.length() > 0) sb.append('&');
                sb.append(URLEncoder.encode(String.valueOf(namesAndValues[i]), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(String.valueOf(namesAndValues[i + 1]), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this is not expected to run.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    /**
     * True when the logged-in account, kept under "extra_user_info", is a parent.
     */
    public static boolean isUser(Context context) {
        return "parent".equals(role(context));
    }

    static String role(Context context) {
        String info = PreferenceManager.getDefaultSharedPreferences(context).getString("extra_user_info", null);
        if (info == null) return null;
        // Null when nothing is saved, when the text is not valid JSON, or when it has no role.
        try {
            return new JSONObject(info).optString("role", null);
        } catch (JSONException e) {
            return null;
        }
    }
}
