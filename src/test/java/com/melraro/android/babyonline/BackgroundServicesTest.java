/*
 * Exercises two background jobs against the backend, each writing into the local SQLite database.
 * KBBIntentService refreshes one baby's information, and the staff task pulls a school's messages.
 * Each test changes data on the server side, starts the job, and then waits on a query until the
 * expected row appears. query reads only the first column of the first row, which suits the
 * single-value SELECTs used here.
 */
package com.melraro.android.babyonline;

import static com.melraro.android.testing.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;

import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.testing.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The baby service and the staff task, as the home screen starts them. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServicesTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * Returns the first column of the first row as a string, or null when the query returns no
     * rows. The cursor is closed in finally so a failed read does not leave it open.
     */
    private static String query(String sql) {
        Cursor c = BabyOnlineSQLiteOpenHelper.getDB().rawQuery(sql, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void aRefreshedBabyKeepsItsRowAndStaysTheCurrentOne() throws Exception {
        Context context = Backend.context();
        JSONArray babies = backend.server.user("13800000001").getJSONArray("babies");
        // The second baby is a copy of the first one's JSON with index 202 and a new name, so it
        // has every field the first has.
        babies.put(new JSONObject(babies.getJSONObject(0).toString()).put("index", 202).put("name", "小红"));
        LoginActivity login = Backend.logIn("13800000001", "123456");
        waitFor(login::isFinishing);
        // After login the current baby is 201, the first in the list; the refresh below must leave
        // it current even though 202 also exists.
        assertEquals(201, TheAppLike.getCurrentBabyIndex(context));

        // The server renames the baby; the home screen asks for its information again.
        babies.getJSONObject(0).put("name", "明明");
        // The service is not run by Robolectric on its own. The Intent that requestBabyInfo
        // started is taken from the application shadow and run by hand with a first start id.
        KBBIntentService.requestBabyInfo(context, 201);
        Robolectric.buildService(KBBIntentService.class, shadowOf(login.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
        waitFor(() -> "明明".equals(query("SELECT name FROM baby WHERE my_index = 201")));
        // The relation count stays at two, as right after login, so the refresh updated the baby
        // without adding relation rows.
        assertEquals("2", query("SELECT count(*) FROM BabyUserRelation WHERE b_index = 201"));
        assertEquals(201, TheAppLike.getCurrentBabyIndex(context));
    }

    @Test
    public void theStaffTaskFetchesTheSchoolsMessages() {
        backend.server.addSms(1, "园长通知");
        TheAppLike.startStaffTask(Backend.context());
        waitFor(() -> "园长通知".equals(query("SELECT content FROM school_message")));
        // Once the task has fetched the messages, shouldStartStaffTask must answer false, so the
        // task is not started again.
        assertTrue(!TheAppLike.shouldStartStaffTask(Backend.context()));
    }
}
