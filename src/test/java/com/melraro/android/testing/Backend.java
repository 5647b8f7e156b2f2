package com.melraro.android.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.melraro.android.babyonline.LoginActivity;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babywebhelper.WebHelper;
import com.melraro.android.backend.BackendServer;
import com.melraro.android.lnas.babyonline.R;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.time.Duration;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Runs the stand-in backend for a test and points the app at it, as the phone lookup would.
 */
public class Backend extends ExternalResource {

    public BackendServer server;

    @Override
    protected void before() throws Throwable {
        server = BackendServer.start();
        WebHelper.REDIRECT_ROOT = server.redirectRoot();
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString("key-nodejs-url", server.url()).commit();
    }

    @Override
    protected void after() {
        server.stop();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Lets the main looper and the background work run until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting");
                }
                // The clock moves on a little at a time, so delayed work comes due but a running
                // animation draws at most a frame.
                ShadowSystemClock.advanceBy(Duration.ofMillis(10));
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stores a row in the app's database, as a login or a load would. */
    public static long row(String table, Object... namesAndValues) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            cv.put((String) namesAndValues[i], String.valueOf(namesAndValues[i + 1]));
        }
        return BabyOnlineSQLiteOpenHelper.getDB().insertOrThrow(table, null, cv);
    }

    /** Taps the button that shows the text, as a user does. */
    public static void tap(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v instanceof Button && !(v instanceof CompoundButton) && v.isShown()) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** Types the phone and password into a new login screen and taps 登录. */
    public static LoginActivity logIn(String phone, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        tap(login, "登录");
        return login;
    }
}
