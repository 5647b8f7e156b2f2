/*
 * Robolectric tests of NotificationsActivity. One reads two stored notifications, expects the
 * later one first, and checks that the floating button starts SendNotifyActivity with the school
 * and class extras passed through. The other uses a subclass whose remote load waits on a latch
 * and then returns an empty query, and checks that the list empties to zero items.
 */
package com.melraro.android;

import static com.melraro.android.testing.Backend.row;
import static com.melraro.android.testing.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.lnas.babyonline.R;
import com.melraro.android.testing.Backend;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NotificationsActivityTest {

    @Test
    public void showsTheNotificationsNewestFirstAndOpensSendingWithItsExtras() {
        // Index 2 carries the later sendtime and is expected at position 0.
        row("notify", "my_index", 1, "content", "开学了", "sendtime", "2026-09-01");
        row("notify", "my_index", 2, "content", "放假了", "sendtime", "2027-01-20");
        Intent intent = new Intent(Backend.context(), NotificationsActivity.class)
                .putExtra("extra-school-idx", 3).putExtra("extra-class-idx", 11);
        Activity activity = Robolectric.buildActivity(NotificationsActivity.class, intent).setup().get();
        final RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Position 1 being bound means both stored rows are on screen.
        waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);
        assertEquals("放假了", ((TextView) list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(android.R.id.text1)).getText().toString());

        final View fab = activity.findViewById(R.id.fab);
        waitFor(fab::isShown);
        fab.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SendNotifyActivity.class.getName(), started.getComponent().getClassName());
        // Both extras must pass through unchanged; 0 is the default, so a dropped extra fails the
        // check.
        assertEquals(3, started.getIntExtra("extra-school-idx", 0));
        assertEquals(11, started.getIntExtra("extra-class-idx", 0));
    }

    /** A notifications list whose reload from the server, once the stored rows show, comes back empty. */
    public static class Reloading extends NotificationsActivity {
        /**
         * Static so the test can release it from outside; its count of 1 means a single countDown
         * lets the load go.
         */
        static final CountDownLatch shown = new CountDownLatch(1);

        @Override
        protected Object doLoadRemote(Object[] params) {
            try {
                // Blocks the background reload until the test sees the stored row; on interruption
                // the load returns null.
                shown.await();
            } catch (InterruptedException e) {
                return null;
            }
            // A cursor over notify rows with an index above 2; the only seeded row has index 1, so
            // the reload yields no rows.
            return BabyOnlineSQLiteOpenHelper.getDB().query("notify", null, "my_index > 2", null, null, null, null);
        }
    }

    @Test
    public void aListEmptiedByTheServerStaysOpen() {
        row("notify", "my_index", 1, "content", "开学了", "sendtime", "2026-09-01");
        ActivityController<Reloading> controller = Robolectric.buildActivity(Reloading.class);
        // The theme is set on the built activity before setup creates it.
        controller.get().setTheme(R.style.AppTheme_NoActionBar);
        Reloading activity = controller.setup().get();
        // The single stored row must show before the latch is released, so the empty result
        // replaces a non-empty list.
        waitFor(() -> activity.mRecycler.getChildCount() == 1);
        Reloading.shown.countDown();
        // After the empty reload, both the item count and the laid-out children must drop to zero.
        waitFor(() -> activity.getItemCount() == 0 && activity.mRecycler.getChildCount() == 0);
    }
}
