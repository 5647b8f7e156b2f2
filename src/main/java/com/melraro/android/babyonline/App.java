package com.melraro.android.babyonline;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.melraro.android.babywebhelper.WebHelper;
import com.melraro.android.lnas.babyonline.BuildConfig;

import java.io.IOException;

/**
 * App-wide helpers.
 */
public class App {

    public static final boolean DEBUG = BuildConfig.DEBUG;

    /** The app's storage root, set when the application starts. */
    public static String sRoot;

    public static void logException(Throwable e) {
        Log.e("App", "exception", e);
    }

    public static String decodeUrl(String url) {
        return Uri.decode(url);
    }

    /**
     * The largest power of two that keeps both sides at or above the requested ones.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int halfHeight = options.outHeight / 2;
        int halfWidth = options.outWidth / 2;
        while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * Asks WebHelper.REDIRECT_ROOT for the node server of this phone and keeps it as
     * "key-nodejs-url". Runs on the calling thread. Returns 0 on success, 9077 for a phone the
     * server does not know, WebHelper.ERROR_RESPONSE for another reply and
     * WebHelper.ERROR_NETWORK when the server cannot be reached.
     */
    public static int getWebserviceURL(Context context, String phone) {
        Request request = new Request.Builder()
                .url(WebHelper.REDIRECT_ROOT + "/" + Uri.encode(phone))
                .build();
        try {
            Response response = TheApp.HTTP_CLIENT.newCall(request).execute();
            if (response.code() == 404) {
                return 9077; // the server does not know this phone
            }
            String url = response.body().string().trim();
            if (response.code() != 200 || url.isEmpty()) {
                return WebHelper.ERROR_RESPONSE;
            }
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("key-nodejs-url", url).commit();
            return 0;
        } catch (IOException e) {
            logException(e);
            return WebHelper.ERROR_NETWORK;
        }
    }
}
