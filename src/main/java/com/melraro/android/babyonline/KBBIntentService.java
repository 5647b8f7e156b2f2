/*
 * Handles two actions on the IntentService worker thread, one intent at a time. ACTION_INFO
 * fetches "/baby/<index>" from the saved node server and rewrites the baby's row and family links
 * in one transaction. ACTION_EVENTS fetches the events list and keeps the last "birthday" event as
 * JSON under "birthday-cake-<index>". Either success sends ACTION_BABY_INFO_UPDATED locally with
 * the index; a failed request, a non-200 reply or bad JSON is reported and sends nothing.
 */
package com.melraro.android.babyonline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a baby's information (its row and family) and events (its birthday cake) from the
 * server in the background, stores them, and tells the home screen.
 */
public class KBBIntentService extends IntentService {

    /**
     * Local broadcast action; listeners read "extra-baby-idx" from it.
     */
    public static final String ACTION_BABY_INFO_UPDATED = "action-baby-info-updated";
    private static final String ACTION_INFO = "action-request-baby-info";
    private static final String ACTION_EVENTS = "action-request-baby-events";

    public KBBIntentService() {
        super("KBBIntentService");
    }

    public static void requestBabyInfo(Context context, int babyIndex) {
        context.startService(new Intent(context, KBBIntentService.class).setAction(ACTION_INFO).putExtra("extra-baby-idx", babyIndex));
    }

    public static void requestBabyEvents(Context context, int babyIndex) {
        context.startService(new Intent(context, KBBIntentService.class).setAction(ACTION_EVENTS).putExtra("extra-baby-idx", babyIndex));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without the extra the index defaults to 0.
        int baby = intent.getIntExtra("extra-baby-idx", 0);
        String url = PreferenceManager.getDefaultSharedPreferences(this).getString("key-nodejs-url", null) + "/baby/" + baby;
        try {
            if (ACTION_INFO.equals(intent.getAction())) {
                JSONObject info = new JSONObject(get(url));
                SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
                db.beginTransaction();
                try {
                    // Old family links go first so members missing from the reply disappear, and
                    // the transaction makes the delete and the re-store one step.
                    db.delete("BabyUserRelation", "b_index=?", new String[]{String.valueOf(baby)});
                    LoginActivity.storeBaby(db, info);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } else {
                JSONArray events = new JSONArray(get(url + "/events"));
                String cake = null;
                for (int i = 0; i < events.length(); i++) {
                    // A later birthday event overwrites an earlier one, so the last in the array
                    // is kept.
                    if ("birthday".equals(events.getJSONObject(i).optString("type"))) {
                        cake = events.getJSONObject(i).toString();
                    }
                }
                // When no birthday event exists cake stays null, and putString with null removes
                // the key.
                PreferenceManager.getDefaultSharedPreferences(this).edit().putString("birthday-cake-" + baby, cake).commit();
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_BABY_INFO_UPDATED).putExtra("extra-baby-idx", baby));
        } catch (IOException | JSONException e) {
            AppGlobals.reportException(e);
        }
    }

    private static String get(String url) throws IOException {
        try (Response response = TheAppLike.httpClient.newCall(new Request.Builder().url(url).build()).execute()) {
            // Any status but 200 becomes an IOException, which onHandleIntent catches and reports.
            if (response.code() != 200) {
                throw new IOException(url + ": " + response.code());
            }
            return response.body().string();
        }
    }
}
