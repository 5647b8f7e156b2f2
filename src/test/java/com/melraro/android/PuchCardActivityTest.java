/*
 * Robolectric test of PuchCardActivity. With two people linked to baby 7 and the screen opened by
 * user 102, it picks user 101 and the leave option and taps the punch button. It then checks the
 * result code, the record posted to the server, and the local row stored with the server's index.
 */
package com.melraro.android;

import static com.melraro.android.testing.Backend.row;
import static com.melraro.android.testing.Backend.tap;
import static com.melraro.android.testing.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.lnas.babyonline.R;
import com.melraro.android.testing.Backend;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PuchCardActivityTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void punchesTheChosenParentOutAndStoresTheRecord() throws Exception {
        row("person", "my_index", 101, "relation", "妈妈");
        row("person", "my_index", 102, "relation", "爸爸");
        row("BabyUserRelation", "b_index", 7, "u_index", 101);
        row("BabyUserRelation", "b_index", 7, "u_index", 102);
        Intent intent = new Intent(Backend.context(), PuchCardActivity.class)
                .putExtra("extra-baby-idx", 7).putExtra("extra_user_index", 102);
        Activity activity = Robolectric.buildActivity(PuchCardActivity.class, intent).setup().get();

        RadioGroup parents = activity.findViewById(R.id.puch_card_parent_container);
        // One radio button per linked person, each using the person's index as its view id, so
        // findViewById(102) reaches the viewing user's button.
        assertEquals(2, parents.getChildCount());
        assertTrue("the user is preselected", ((RadioButton) parents.findViewById(102)).isChecked());
        ((RadioButton) parents.findViewById(101)).performClick();
        ((RadioButton) activity.findViewById(R.id.puch_card_leave)).performClick();
        tap(activity, "打卡");

        // The punch is sent asynchronously, so the result is read only after the activity
        // finishes.
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The first record the server got for baby 7 must have direct 1 and user 101, the parent
        // clicked, not the preselected 102.
        JSONObject sent = backend.server.rows("attendance/7").get(0);
        assertEquals(1, sent.getInt("direct"));
        assertEquals(101, sent.getInt("attendance_user_index"));
        Cursor c = BabyOnlineSQLiteOpenHelper.getDB().rawQuery(
                "SELECT my_index, direct, attendance_user_index FROM attendence WHERE baby_index = 7", null);
        assertTrue(c.moveToFirst());
        // The locally stored row takes its my_index from the index in the server's record.
        assertEquals(sent.getInt("index"), c.getInt(0));
        assertEquals(1, c.getInt(1));
        assertEquals(101, c.getInt(2));
        c.close();
    }
}
