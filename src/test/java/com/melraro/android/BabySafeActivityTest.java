/*
 * Robolectric test of BabySafeActivity. It seeds rows that link two family members to baby 7 and
 * give the baby one arrival today, and adds a departure on the server. It then opens the screen as
 * user 102 and checks the family pager and today's attendance table, and that the server's record
 * appears later. Backend is a JUnit rule that supplies the server, the context and the row and
 * waitFor helpers.
 */
package com.melraro.android;

import static com.melraro.android.testing.Backend.row;
import static com.melraro.android.testing.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.melraro.android.lnas.babyonline.R;
import com.melraro.android.testing.Backend;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BabySafeActivityTest {

    @Rule
    public Backend backend = new Backend();

    private static String cell(TableLayout table, int row, int column) {
        return ((TextView) ((ViewGroup) table.getChildAt(row)).getChildAt(column)).getText().toString();
    }

    @Test
    public void showsTheFamilyAndTodaysAttendanceThenFetchesNewRecords() throws Exception {
        // Today's date in the same yyyy-MM-dd form the punch times begin with, so the seeded and
        // server records fall on the day the screen opens on.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        row("person", "my_index", 101, "relation", "妈妈");
        row("person", "my_index", 102, "relation", "爸爸");
        row("BabyUserRelation", "b_index", 7, "u_index", 101);
        row("BabyUserRelation", "b_index", 7, "u_index", 102);
        // Arrival with direct 0 for baby 7 by user 101, expected as the first row of today's table
        // with its time and the relation of person 101.
        row("attendence", "my_index", 5, "baby_index", 7, "direct", 0, "punchedtime", today + " 08:01:00",
                "attendance_user_index", 101, "description", "");
        // A sibling's record with a higher index holds back none of this baby's newer ones.
        row("attendence", "my_index", 5000, "baby_index", 8, "direct", 0, "punchedtime", today + " 08:05:00",
                "attendance_user_index", 101, "description", "");
        // Exists only on the server: baby 7, direct 1, 17:30, by user 102. It must arrive through
        // a later fetch and become the second row.
        backend.server.addAttendance(7, 1, today + " 17:30:00", 102, "");
        // Stores a user-info preference whose role is parent; with it set, the test expects the
        // add-parent control to be visible.
        PreferenceManager.getDefaultSharedPreferences(Backend.context()).edit()
                .putString("extra_user_info", "{\"role\":\"parent\"}").commit();

        // Baby 7 viewed as user 102, whose person row was seeded second.
        Intent intent = new Intent(Backend.context(), BabySafeActivity.class)
                .putExtra("extra-baby-idx", 7).putExtra("extra_user_index", 102);
        BabySafeActivity activity = Robolectric.buildActivity(BabySafeActivity.class, intent).setup().get();

        RadioGroup parents = activity.findViewById(R.id.baby_safe_parents_indicator);
        ViewAnimator family = activity.findViewById(R.id.baby_safe_family_profile_container);
        // One profile page per person linked to baby 7. The second radio button belongs to user
        // 102, is checked and its page is displayed, so the viewing user's own profile opens
        // first.
        assertEquals(2, family.getChildCount());
        assertEquals("爸爸", ((RadioButton) parents.getChildAt(1)).getText().toString());
        assertTrue(((RadioButton) parents.getChildAt(1)).isChecked());
        assertEquals(1, family.getDisplayedChild());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.baby_safe_add_parent).getVisibility());

        ViewAnimator days = activity.findViewById(R.id.baby_safe_attendance_container);
        final TableLayout todays = days.getChildAt(2).findViewById(R.id.baby_safe_attendance_item_attendance_container);
        // Today's page is child 2 of the attendance animator and is shown first, while child 1
        // shows its empty view.
        assertEquals(2, days.getDisplayedChild());
        assertEquals("入园", cell(todays, 0, 0));
        assertEquals("08:01:00", cell(todays, 0, 1));
        assertEquals("打卡人:妈妈", cell(todays, 0, 2));
        assertEquals(View.VISIBLE, days.getChildAt(1).findViewById(android.R.id.empty).getVisibility());

        // The server record arrives asynchronously, so the test waits for a second row instead of
        // asserting at once.
        waitFor(() -> todays.getChildCount() == 2);
        assertEquals("离园", cell(todays, 1, 0));
        assertEquals("17:30:00", cell(todays, 1, 1));
        assertEquals("打卡人:爸爸", cell(todays, 1, 2));

        ((RadioButton) ((RadioGroup) activity.findViewById(R.id.baby_safe_attendance_indicator)).getChildAt(1)).performClick();
        // Clicking the second attendance indicator switches the animator to page 1.
        assertEquals(1, days.getDisplayedChild());
    }
}
