package com.melraro.android.babyonline;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.Message;
import com.melraro.android.lnas.babyonline.BuildConfig;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account's role, its current baby and the rules of the home screen.
 */
public class TheAppLike {

    /** The okhttp3 client of the newer screens, made by TheApp on the shared cookie store. */
    public static OkHttpClient httpClient;

    public static final ActivityMonitor activityMonitor = new ActivityMonitor();

    private static final String KEY_CURRENT_BABY = "key-current-baby-idx";
    private static boolean sStaffTaskStarted;

    public static boolean isParent(Context context) {
        return TheApp.isUser(context);
    }

    public static boolean isTeacher(Context context) {
        return "teacher".equals(TheApp.role(context));
    }

    public static boolean isMaster(Context context) {
        return "master".equals(TheApp.role(context));
    }

    /** The baby chosen in the preferences, else the first of the account's babies; 0 for none. */
    public static int getCurrentBabyIndex(Context context) {
        int baby = PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_CURRENT_BABY, 0);
        if (baby != 0) {
            return baby;
        }
        Cursor c = BabyOnlineSQLiteOpenHelper.getDB().query("baby", new String[]{"my_index"}, null, null, null, null, "_id", "1");
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /** The current baby's row, moved to first; empty when there is none. */
    public static Cursor queryCurrentBaby(Context context) {
        Cursor c = BabyOnlineSQLiteOpenHelper.getDB().query("baby", null, "my_index=?",
                new String[]{String.valueOf(getCurrentBabyIndex(context))}, null, null, null);
        c.moveToFirst();
        return c;
    }

    /** The home grid's mapping: 2, 4 or 6, from the account. */
    public static int getPlatformVersion(Context context) {
        JSONObject user = AppGlobals.userInfo;
        return user != null ? user.optInt("platform_version", 2) : 2;
    }

    /** The customization the server keeps for the baby's school, or null. */
    public static JSONObject getBabyCustomization(Context context, int babyIndex) {
        Cursor c = BabyOnlineSQLiteOpenHelper.getDB().query("baby", new String[]{"customization"}, "my_index=?",
                new String[]{String.valueOf(babyIndex)}, null, null, null);
        try {
            if (c.moveToFirst() && !TextUtils.isEmpty(c.getString(0))) {
                return new JSONObject(c.getString(0));
            }
        } catch (JSONException e) {
            AppGlobals.reportException(e);
        } finally {
            c.close();
        }
        return null;
    }

    /** Parents and teachers see their class's topics, masters their school's. */
    public static String getTopicSelection(Context context) {
        if (isParent(context) || isTeacher(context)) {
            return "school_index=? AND class_index=?";
        } else if (isMaster(context)) {
            return "school_index=?";
        }
        return null;
    }

    public static String[] getTopicSelectionArgs(Context context, int schoolIndex, int classIndex) {
        if (isParent(context) || isTeacher(context)) {
            return new String[]{String.valueOf(schoolIndex), String.valueOf(classIndex)};
        } else if (isMaster(context)) {
            return new String[]{String.valueOf(schoolIndex)};
        }
        return new String[0];
    }

    public static String getSchoolName(int schoolIndex) {
        return nameOf("school", schoolIndex);
    }

    public static String getClassName(int classIndex) {
        return nameOf("class", classIndex);
    }

    private static String nameOf(String table, int index) {
        Cursor c = BabyOnlineSQLiteOpenHelper.getDB().query(table, new String[]{"name"}, "my_index=?",
                new String[]{String.valueOf(index)}, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : "";
        } finally {
            c.close();
        }
    }

    public static boolean isKfktEdition() {
        return "kfkt".equals(BuildConfig.FLAVOR);
    }

    /** Every edition shows the application-info page. */
    public static boolean isAppInfoPageHidden() {
        return false;
    }

    /** Parents ask for leave for their baby. */
    public static boolean isAskForLeaveEnabled() {
        return AppGlobals.userInfo != null && "parent".equals(AppGlobals.userInfo.optString("role"));
    }

    /** Called whenever a parent's header has been filled. */
    public static void onBabyHeaderShown() {
    }

    public static String encodeForm(Object... namesAndValues) {
        return TheApp.namesAndValuesToQueryString(namesAndValues);
    }

    /** The birthday effect plays once a day. */
    public static boolean shouldPlayCakeEffect(Context context) {
        return firstTimeToday(context, "effect-cake-day");
    }

    /** The prize effect plays once a day. */
    public static boolean shouldPlayPrizeEffect(Context context) {
        return firstTimeToday(context, "effect-prize-day");
    }

    private static boolean firstTimeToday(Context context, String key) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        if (today.equals(sp.getString(key, null))) {
            return false;
        }
        sp.edit().putString(key, today).apply();
        return true;
    }

    /** Plays the notification sound. */
    public static void playEffect(Context context) {
        Ringtone ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        if (ringtone != null) {
            ringtone.play();
        }
    }

    /** The staff task runs once each time the app runs. */
    public static boolean shouldStartStaffTask(Context context) {
        return !sStaffTaskStarted;
    }

    /** Fetches the school's newest messages for the staff, in the background. */
    public static void startStaffTask(Context context) {
        sStaffTaskStarted = true;
        final Context app = context.getApplicationContext();
        final String url = PreferenceManager.getDefaultSharedPreferences(app).getString("key-nodejs-url", null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Request request = new Request.Builder().url(url + "/master/sms?count=10").build();
                try (Response response = httpClient.newCall(request).execute()) {
                    if (response.code() == 200) {
                        BabyOnlineSQLiteOpenHelper.insert(app, Message.class, new JSONArray(response.body().string()));
                    }
                } catch (Exception e) {
                    AppGlobals.reportException(e);
                }
            }
        }, "staff-task").start();
    }

    /** Reports the screens' resumes and pauses to the analytics service. */
    public static class ActivityMonitor {

        public void onResume(Activity activity) {
            MobclickAgent.onResume(activity);
        }

        public void onPause(Activity activity) {
            MobclickAgent.onPause(activity);
        }
    }
}
