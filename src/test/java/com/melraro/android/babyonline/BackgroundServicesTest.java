package com.melraro.android.babyonline;

import static com.melraro.android.testing.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import com.melraro.android.SendSMSMessage;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.testing.Backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The socket service, the baby service and the staff task, as the home screen starts them. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServicesTest {

    @Rule
    public Backend backend = new Backend();

    private static String query(String sql) {
        Cursor c = BabyOnlineSQLiteOpenHelper.getDB().rawQuery(sql, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void aSchoolsSmsReachesTheParentAsANotification() throws Exception {
        Context context = Backend.context();
        com.squareup.okhttp.Response login = com.melraro.android.babyonline.TheApp.HTTP_CLIENT.newCall(
                new com.squareup.okhttp.Request.Builder().url(backend.server.url() + "/login")
                        .post(com.squareup.okhttp.RequestBody.create(
                                com.squareup.okhttp.MediaType.parse("application/x-www-form-urlencoded"),
                                "phone=13800000001&password=123456")).build()).execute();
        TokenStore.saveToken(context, new JSONObject(login.body().string()).getJSONObject("content").getString("sessionId"));
        final List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) { received.add(intent); }
        }, new IntentFilter("action-received-notification"));

        // The home screen binds the service through the adapter; a resumed screen connects it.
        SocketIOService service = Robolectric.buildService(SocketIOService.class).create().get();
        shadowOf(Robolectric.buildActivity(AppCompatActivity.class).get().getApplication())
                .setComponentNameAndServiceForBindService(new ComponentName(context, SocketIOService.class), service.onBind(null));
        Activity home = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SocketIOServerAdapter adapter = new SocketIOServerAdapter(home).helperCreate();
        waitFor(() -> adapter.mSocketIOService == service);
        Robolectric.buildActivity(AppCompatActivity.class).setup();
        waitFor(() -> backend.server.isConnected("13800000001"));

        // The master sends an SMS to the school.
        Activity sms = Robolectric.buildActivity(SendSMSMessage.class,
                new Intent(context, SendSMSMessage.class).putExtra("extra-school-idx", 1)).setup().get();
        ((EditText) sms.findViewById(android.R.id.edit)).setText("明天停课");
        Backend.tap(sms, "发送");

        waitFor(() -> !received.isEmpty());
        assertEquals("明天停课", query("SELECT content FROM notify"));
        adapter.helperDestory();
        service.onDestroy();
    }

    @Test
    public void aRefreshedBabyKeepsItsRowAndStaysTheCurrentOne() throws Exception {
        Context context = Backend.context();
        JSONArray babies = backend.server.user("13800000001").getJSONArray("babies");
        babies.put(new JSONObject(babies.getJSONObject(0).toString()).put("index", 202).put("name", "小红"));
        LoginActivity login = Backend.logIn("13800000001", "123456");
        waitFor(login::isFinishing);
        assertEquals(201, TheAppLike.getCurrentBabyIndex(context));

        // The server renames the baby; the home screen asks for its information again.
        babies.getJSONObject(0).put("name", "明明");
        KBBIntentService.requestBabyInfo(context, 201);
        Robolectric.buildService(KBBIntentService.class, shadowOf(login.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
        waitFor(() -> "明明".equals(query("SELECT name FROM baby WHERE my_index = 201")));
        assertEquals("2", query("SELECT count(*) FROM BabyUserRelation WHERE b_index = 201"));
        assertEquals(201, TheAppLike.getCurrentBabyIndex(context));
    }

    @Test
    public void theStaffTaskFetchesTheSchoolsMessages() {
        backend.server.addSms(1, "园长通知");
        TheAppLike.startStaffTask(Backend.context());
        waitFor(() -> "园长通知".equals(query("SELECT content FROM school_message")));
        assertTrue(!TheAppLike.shouldStartStaffTask(Backend.context()));
    }
}
