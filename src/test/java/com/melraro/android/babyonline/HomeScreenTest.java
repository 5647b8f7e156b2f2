/*
 * Drives MainActivity as it is reached after a login. home logs in through Backend.logIn, waits
 * for LoginActivity to finish, and builds MainActivity from the Intent the login started. The
 * helpers then follow what the home screen does next: started takes and checks the next Activity
 * it started, and result hands back a result for the last one started for a result. runServices
 * builds and starts each Service it asked for. mHome and mServices keep what was built so
 * leaveHome can end it after each test, and pauseFrames stops frames before each test.
 */
package com.melraro.android.babyonline;

import static com.melraro.android.testing.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melraro.android.NotificationsActivity;
import com.melraro.android.SendSMSMessage;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.lnas.babyonline.R;
import com.melraro.android.testing.Backend;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/**
 * The home screen, reached as a user reaches it: logging in on LoginActivity with a stand-in
 * account, then MainActivity with the Intent the login starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeScreenTest.ShadowSignedBuild.class, instrumentedPackages = "com.melraro.android.babyonline")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreenTest {

    /**
     * Answers the signing-certificate check as the maker's signed build would, so that these tests
     * begin behind it. Only this test class does; the app, the README's start command and every
     * other test keep the check in force, and a build made here always fails it.
     */
    @Implements(SignatureVerifier.class)
    public static class ShadowSignedBuild {
        /**
         * Robolectric runs this instead of SignatureVerifier.isValid in this class's tests, so
         * MainActivity stays open here. LoginActivityTest shows it sending the user back to login
         * without it.
         */
        @Implementation
        protected boolean isValid() {
            return true;
        }
    }

    @Rule
    public Backend backend = new Backend();

    /**
     * Controller of the home screen on show; null until home first runs, and ended and replaced
     * each time home runs again.
     */
    private ActivityController<MainActivity> mHome;
    /**
     * Every service runServices built, kept so leaveHome can destroy each one.
     */
    private final List<ServiceController<? extends Service>> mServices = new ArrayList<>();

    @Before
    public void pauseFrames() {
        // The header pans its picture for ever: frames run only as the clock moves on.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void leaveHome() {
        if (mHome != null) {
            // Pause, stop and destroy in this order take the activity through the end of its
            // lifecycle as Android would.
            mHome.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> service : mServices) {
            service.destroy();
        }
    }

    private MainActivity home(String phone) {
        // eachRoleHasItsHome logs in four times. The previous home is ended first, so only one
        // MainActivity is alive and mHome refers to the latest.
        if (mHome != null) {
            mHome.pause().stop().destroy();
        }
        LoginActivity login = Backend.logIn(phone, "123456");
        waitFor(login::isFinishing);
        // MainActivity gets the very Intent LoginActivity started, so whatever the login puts on
        // it reaches the home screen as in the app.
        mHome = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        // Its first frame is drawn and the services it starts after it are asked for.
        waitFor(() -> !shadowOf(mHome.get().getApplication()).getAllStartedServices().isEmpty());
        return mHome.get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The next Activity the home screen started, which must be the given screen. */
    private Intent started(Class<?> screen) {
        // Takes the next started Activity off the shadow's queue, so each call checks the start
        // after the one checked before. If nothing was started, this fails with a
        // NullPointerException rather than an assertion message.
        Intent intent = shadowOf(mHome.get()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Hands a result to the home screen, for the last screen it started for one. */
    private void result(int resultCode, Intent data) {
        // The result is paired with the Intent of the pending start for a result, which
        // Robolectric needs in order to deliver it to the matching request.
        shadowOf(mHome.get()).receiveResult(shadowOf(mHome.get()).getNextStartedActivityForResult().intent, resultCode, data);
    }

    /** Runs the services the home screen started, as Android would. */
    private void runServices() {
        // The queue is read again after each service is created and started, so services those
        // services start are run too.
        for (Intent service; (service = shadowOf(mHome.get().getApplication()).getNextStartedService()) != null; ) {
            try {
                // The class comes from the Intent's component name; a class that is no Service
                // fails asSubclass with a ClassCastException.
                Class<? extends Service> type = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
                // startCommand(0, 1) passes no flags and start id 1, as for a first start.
                mServices.add(Robolectric.buildService(type, service).create().startCommand(0, 1));
            } catch (ClassNotFoundException e) {
                // A service class that cannot be found fails the test instead of being skipped.
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void eachRoleHasItsHome() throws Exception {
        // Each of the three phones belongs to an account of a different role. Each check looks for
        // a grid cell from that role's home.
        MainActivity home = home("13800000001");
        assertEquals("小明", text(home, android.R.id.text1));
        assertEquals("阳光幼儿园 小一班", text(home, android.R.id.text2));
        assertNotNull(home.findViewById(R.id.home_grid_item_babysafe));

        home = home("13800000002");
        assertEquals("张老师", text(home, android.R.id.text1));
        assertNotNull(home.findViewById(R.id.home_grid_item_babies));

        home = home("13800000003");
        assertEquals("刘园长", text(home, android.R.id.text1));
        assertNotNull(home.findViewById(R.id.home_grid_item_class));

        // A customization with a main_functions list is put on the parent's baby on the server.
        // Its home then shows the listed cells, and with only two listed custom_grid_layout_layer3
        // is gone.
        JSONArray functions = new JSONArray().put(new JSONObject().put("name", "校园资讯"))
                .put(new JSONObject().put("name", "宝贝列表"));
        backend.server.user("13800000001").getJSONArray("babies").getJSONObject(0)
                .put("customization", new JSONObject().put("main_functions", functions));
        // The baby was changed on the server before this fourth login, so the new home reflects
        // the customization.
        home = home("13800000001");
        View news = home.findViewById(R.id.home_grid_item_news);
        assertEquals("校园资讯", ((TextView) news.findViewById(android.R.id.text1)).getText().toString());
        assertNotNull(home.findViewById(R.id.home_grid_item_babies));
        assertEquals(View.GONE, home.findViewById(R.id.custom_grid_layout_layer3).getVisibility());
    }

    @Test
    public void theNewsCellOpensTheSchoolsNotifications() {
        // The notification row is written locally before the home opens; the list screen later
        // shows its content at position 0.
        Backend.row("notify", "my_index", 7, "content", "开学了", "sendtime", "2026-09-01");
        MainActivity home = home("13800000001");
        home.findViewById(R.id.home_grid_item_news).performClick();

        Intent news = started(NotificationsActivity.class);
        // The extras carry the school, class and user indexes of the logged-in account. With 0 as
        // the default, a missing extra fails the comparison.
        assertEquals(1, news.getIntExtra("extra-school-idx", 0));
        assertEquals(11, news.getIntExtra("extra-class-idx", 0));
        assertEquals(101, news.getIntExtra("extra_user_index", 0));
        Activity list = Robolectric.buildActivity(NotificationsActivity.class, news).setup().get();
        RecyclerView recycler = list.findViewById(R.id.recycler_view);
        // The RecyclerView binds its rows after setup, so the test waits for the holder at
        // position 0 before reading it.
        waitFor(() -> recycler.findViewHolderForAdapterPosition(0) != null);
        assertEquals("开学了", ((TextView) recycler.findViewHolderForAdapterPosition(0).itemView
                .findViewById(android.R.id.text1)).getText().toString());
    }

    /** Settings, opened from the toolbar, closed with the given button. */
    private void settings(String button) {
        mHome.get().findViewById(R.id.main_toolbar_settings).performClick();
        // SettingsActivity is built from the Intent the toolbar click started, so it runs with the
        // extras the home screen gave it.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, started(SettingsActivity.class)).setup().get();
        Backend.tap(settings, button);
        // The settings screen's result code goes back to the home screen with no data Intent.
        result(shadowOf(settings).getResultCode(), null);
    }

    @Test
    public void loggingOutInSettingsEndsTheSession() {
        MainActivity home = home("13800000001");
        // The token is read before logging out, so the server can afterwards be asked whether that
        // session still exists.
        String session = TokenStore.getToken();
        settings("退出登录");
        waitFor(home::isFinishing);
        assertFalse(backend.server.hasSession(session));
        // After logout the home finishes and its next started Activity must be LoginActivity.
        started(LoginActivity.class);
    }

    @Test
    public void deletingTheAccountInSettingsRemovesIt() {
        MainActivity home = home("13800000002");
        settings("注销账号");
        // The home screen starts DeleteUserActivity once settings returns; its confirmation dialog
        // is accepted as in AccountScreensTest.
        Activity delete = Robolectric.buildActivity(DeleteUserActivity.class, started(DeleteUserActivity.class)).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(delete::isFinishing);
        result(shadowOf(delete).getResultCode(), null);
        waitFor(home::isFinishing);
        // After a successful deletion the server no longer knows the account's phone.
        assertNull(backend.server.user("13800000002"));
        started(LoginActivity.class);
    }

    @Test
    public void aNewBackgroundIsCroppedUploadedAndKept() throws Exception {
        MainActivity home = home("13800000001");
        // Tapping the header background opens a dialog; its first list item starts
        // ImagePickerActivity.
        home.findViewById(R.id.profile_canvas).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);

        // A 400 by 300 JPEG is written to the app's files so the crop has a real picture to
        // decode.
        File picture = new File(home.getFilesDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The picker itself is not run. Its start is taken off the queue, and a result with the
        // picture's file Uri is handed straight to the home.
        started(ImagePickerActivity.class);
        result(Activity.RESULT_OK, new Intent().putExtra(ImagePickerActivity.EXTRA_IMAGE_URL, Uri.fromFile(picture)));
        // The home answers by starting CropImage, which is run and waited on; its result Intent
        // carries the cropped file back.
        Activity crop = Robolectric.buildActivity(CropImage.class, started(CropImage.class)).setup().get();
        waitFor(crop::isFinishing);
        result(shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        // The upload finishes off the main thread, so the test waits until the preference is
        // written.
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(home).getString("profile_background", null) != null);
        String url = PreferenceManager.getDefaultSharedPreferences(home).getString("profile_background", null);
        // The server keeps the upload as /image/1.jpg, and the same URL must be kept in the
        // preferences and on the account.
        assertEquals(backend.server.url() + "/image/1.jpg", url);
        assertEquals(url, backend.server.user("13800000001").getString("profile_background"));
    }

    @Test
    public void theServicesItStartsShowTheCakeAndTheNewsBadge() throws Exception {
        // The birthdate gets today's month and day, so the baby has its birthday on the day the
        // test runs and the header cake should appear.
        String today = new SimpleDateFormat("MM-dd").format(new Date());
        backend.server.user("13800000001").getJSONArray("babies").getJSONObject(0).put("birthdate", "2022-" + today);
        MainActivity home = home("13800000001");
        // The news cell's first child is the badge; it is hidden until a new notification arrives.
        View badge = ((ViewGroup) home.findViewById(R.id.home_grid_item_news)).getChildAt(0);
        assertEquals(View.GONE, badge.getVisibility());
        // The cake and the server connection come from the services the home started, so they are
        // run before waiting on either.
        runServices();

        View cake = home.findViewById(R.id.home_header_cake);
        waitFor(() -> cake.getVisibility() == View.VISIBLE);
        // The message is sent only once the account is connected, so the server can pass it to
        // this home.
        waitFor(() -> backend.server.isConnected("13800000001"));
        // SendSMSMessage is opened directly for school 1. The text sent must show the badge on the
        // parent's home and be stored in the notify table.
        Activity sms = Robolectric.buildActivity(SendSMSMessage.class,
                new Intent(home, SendSMSMessage.class).putExtra("extra-school-idx", 1)).setup().get();
        ((EditText) sms.findViewById(android.R.id.edit)).setText("明天停课");
        Backend.tap(sms, "发送");
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        // stringForQuery returns the first column of the first row; notify must hold the sent
        // text.
        assertEquals("明天停课", DatabaseUtils.stringForQuery(BabyOnlineSQLiteOpenHelper.getDB(), "SELECT content FROM notify", null));
    }

    @Test
    public void aLoginOnAnotherDeviceIsShownAndClosesTheHome() throws Exception {
        MainActivity home = home("13800000001");
        // The services are run so the home holds a connection to the server before the second
        // login.
        runServices();
        waitFor(() -> backend.server.isConnected("13800000001"));

        // The same phone logs in on another device.
        new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(backend.server.url() + "/login")
                .post(okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/x-www-form-urlencoded"),
                        "phone=13800000001&password=123456")).build()).execute().close();

        Intent[] relaunch = new Intent[1];
        // The one-element array lets the lambda keep the Intent it finds; the wait ends at the
        // first Activity the home starts.
        waitFor(() -> (relaunch[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals("action-logined-by-other-device", relaunch[0].getAction());
        // The relaunch Intent is delivered to the same home through newIntent, which then shows a
        // dialog with the other-device message.
        mHome.newIntent(relaunch[0]);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.account_login_in_other_device),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Accepting that dialog must finish the home.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(home::isFinishing);
    }
}
