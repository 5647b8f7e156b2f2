/*
 * Covers login and what it leaves behind. The tests walk through a cold start that is sent to
 * login, and a successful login stored in preferences and the local database. They also cover a
 * refused password, an automatic login from a saved account, and logout ending the server session.
 * assertSentBackToLogin builds MainActivity and expects it to finish at once and start
 * LoginActivity. Without the shadow HomeScreenTest installs, that is also where a fresh login
 * ends.
 */
package com.melraro.android.babyonline;

import static com.melraro.android.testing.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.lnas.babyonline.R;
import com.melraro.android.testing.Backend;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * Reads the first column of the first row as an int; the query must return a row, as a
     * count(*) does.
     */
    private static int count(String sql) {
        Cursor c = BabyOnlineSQLiteOpenHelper.getDB().rawQuery(sql, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /** MainActivity, started with the Intent, ends at once and opens LoginActivity. */
    private static void assertSentBackToLogin(Intent start) {
        // setup runs create, start and resume, so a MainActivity that turns the Intent away during
        // them is already finishing here.
        Activity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aColdStartLandsOnLogin() {
        // A launcher Intent with no extras from a login.
        assertSentBackToLogin(new Intent(Intent.ACTION_MAIN));
    }

    @Test
    public void loggingInStoresTheAccountAndStartsMainWhichTheSignatureCheckSendsBackToLogin() throws Exception {
        LoginActivity login = Backend.logIn("13800000001", "123456");
        waitFor(login::isFinishing);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Backend.context());
        // The user info is kept as a JSON string under extra_user_info. If it was not saved, the
        // "{}" default has no role and getString throws, failing the test.
        assertEquals("parent", new JSONObject(sp.getString("extra_user_info", "{}")).getString("role"));
        assertEquals("13800000001", sp.getString(VerifyCodeActivity.KEY_PHONE, null));
        // The server URL used for the login is saved as well, under key-nodejs-url.
        assertEquals(backend.server.url(), sp.getString("key-nodejs-url", null));
        String[] saved = new String[2];
        // restoreLogin fills the two-element array and returns true when a login was saved; index
        // 1 must hold the password typed above.
        assertTrue(AppGlobals.restoreLogin(Backend.context(), saved));
        assertEquals("123456", saved[1]);
        // The login fills the local tables with the account's baby 201, its two relation rows and
        // person 102, and caches the name of school 1.
        assertEquals(1, count("SELECT count(*) FROM baby WHERE my_index = 201 AND name = '小明'"));
        assertEquals(2, count("SELECT count(*) FROM BabyUserRelation WHERE b_index = 201"));
        assertEquals(1, count("SELECT count(*) FROM person WHERE my_index = 102 AND relation = '爸爸'"));
        assertEquals("阳光幼儿园", TheAppLike.getSchoolName(1));

        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Even the Intent the login started lands back on login, because of the signature check.
        assertSentBackToLogin(main);
    }

    @Test
    public void aWrongPasswordIsRefused() {
        LoginActivity login = Backend.logIn("13800000001", "654321");
        // The answer to a login comes back asynchronously, so the test waits for the toast before
        // reading it.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("手机号码或密码不正确", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // A refused login leaves no login pending, so a later attempt is not blocked.
        assertFalse(LoginActivity.isLoginPending());
    }

    @Test
    public void theSavedLoginLogsInByItself() {
        // The saved account is 13800000002, and a teacher role is written into preferences under
        // extra_user_info.
        AppGlobals.saveLogin(Backend.context(), new String[]{"13800000002", "123456"});
        PreferenceManager.getDefaultSharedPreferences(Backend.context()).edit()
                .putString("extra_user_info", "{\"role\":\"teacher\"}").commit();
        Bundle data = new Bundle();
        // The AUTO_LOGIN flag, inside the Bundle passed under extra_bundle, makes LoginActivity
        // log in without a tap.
        data.putBoolean("com.android.mycamera.LoginActivity.AUTO_LOGIN", true);
        Intent intent = new Intent(Backend.context(), LoginActivity.class).putExtra("extra_bundle", data);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // The saved phone is in the field as soon as the activity is set up.
        assertEquals("13800000002", ((EditText) login.findViewById(R.id.login_phone)).getText().toString());

        waitFor(login::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // After the automatic login, isTeacher answers true for this context.
        assertTrue(TheAppLike.isTeacher(Backend.context()));
    }

    @Test
    public void loggingOutEndsTheSessionWithTheLoginsCookie() throws Exception {
        LoginActivity login = Backend.logIn("13800000003", "123456");
        waitFor(login::isFinishing);
        // The token is the session this login obtained; the server must know it before the logout.
        String session = TokenStore.getToken();
        assertTrue(backend.server.hasSession(session));

        // As the home screen's logout does it.
        io.reactivex.Completable.create(emitter -> TheAppLike.httpClient.newCall(new okhttp3.Request.Builder()
                .url(backend.server.url() + "/logout").post(okhttp3.RequestBody.create(null, "")).build())
                .enqueue(new LogoutCallback(login, emitter))).blockingAwait();
        // After a logout made through the app's shared httpClient, the server no longer holds the
        // session, so the client sent the login's cookie. LoginGuard then asks for a new login.
        assertFalse(backend.server.hasSession(session));
        assertTrue(new com.melraro.android.babyonline.v2.LoginGuard().requiresLogin());
    }
}
