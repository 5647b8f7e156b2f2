/*
 * Robolectric tests of SendSMSMessage against the server. A typed text is posted to school 3, and
 * the screen finishes with RESULT_OK and a toast. An empty text is not posted and keeps focus in
 * the editor. Without a school extra the screen finishes at once.
 */
package com.melraro.android;

import static com.melraro.android.testing.Backend.tap;
import static com.melraro.android.testing.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.melraro.android.testing.Backend;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SendSMSMessageTest {

    @Rule
    public Backend backend = new Backend();

    private Activity open() {
        Intent intent = new Intent(Backend.context(), SendSMSMessage.class).putExtra("extra-school-idx", 3);
        return Robolectric.buildActivity(SendSMSMessage.class, intent).setup().get();
    }

    @Test
    public void sendsTheTextToTheSchool() throws Exception {
        Activity activity = open();
        ((EditText) activity.findViewById(android.R.id.edit)).setText("明天 放假 & 休息");
        // The text with spaces and an ampersand must reach the server unchanged, as the check on
        // content shows.
        tap(activity, "发送");

        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("发送短信成功", ShadowToast.getTextOfLatestToast());
        JSONObject sms = backend.server.rows("sms").get(0);
        // The target is the school index from the intent extra.
        assertEquals(3, sms.getInt("target"));
        assertEquals(1, sms.getInt("type"));
        assertEquals("明天 放假 & 休息", sms.getString("content"));
    }

    @Test
    public void anEmptyTextIsNotSent() throws Exception {
        Activity activity = open();
        EditText editor = activity.findViewById(android.R.id.edit);
        tap(activity, "发送");
        // Gives any background send time to happen before the test checks that none did.
        Thread.sleep(200);
        assertFalse(activity.isFinishing());
        assertTrue(editor.hasFocus());
        assertTrue(backend.server.rows("sms").isEmpty());
    }

    @Test
    public void withoutASchoolTheScreenCloses() {
        // No extras at all, so there is no school index.
        Activity activity = Robolectric.buildActivity(SendSMSMessage.class).setup().get();
        assertTrue(activity.isFinishing());
    }
}
