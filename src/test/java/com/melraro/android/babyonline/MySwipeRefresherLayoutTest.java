/*
 * Tests MySwipeRefresherLayout's state reports by feeding it synthetic touch gestures. pull sends
 * a down, ten moves and an up, then idles the main looper so posted work runs. The test records
 * each state number the listener receives and counts onRefresh calls across a short pull, a long
 * pull, and refreshing switched on and off in code.
 */
package com.melraro.android.babyonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MySwipeRefresherLayoutTest {

    /**
     * The gesture starts at x 50, y 10 and moves down in ten equal steps 10 ms apart. For distance
     * 40 each step adds 4 px, ending at y 50, with the up at 120 ms.
     */
    private static void pull(View v, float distance) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, 10 + distance * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 50, 10 + distance, 0));
        // Runs what the layout posted, such as its animations, so states reported after the
        // release arrive before the assertions.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void reportsEachStateOfAPull() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Built directly with a null AttributeSet instead of being inflated from XML.
        MySwipeRefresherLayout layout = new MySwipeRefresherLayout(activity, null);
        View content = new View(activity);
        content.setClickable(true); // takes the touch until the layout intercepts the drag
        layout.addView(content);
        activity.setContentView(layout);
        // Lets layout and attach run, so the view has a size before any touch arrives.
        ShadowLooper.idleMainLooper();

        final List<Integer> states = new ArrayList<>();
        final int[] refreshes = new int[1];
        layout.setOnRefreshStateListener(new MySwipeRefresherLayout.OnRefreshStateListener() {
            @Override public void onRefreshStateChanged(int state) { states.add(state); }
        });
        layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() { refreshes[0]++; }
        });

        pull(layout, 40);
        // A short pull reports states 1 then 3 and never refreshes; the list is compared through
        // its toString text.
        assertEquals("[1, 3]", states.toString());
        assertEquals(0, refreshes[0]);

        // A long pull starts refreshing; the library calls onRefresh once its spinner has moved
        // into place, which is after the finger is up, so the release is no cancel.
        states.clear();
        // 900 px is well past the distance this layout needs to start refreshing.
        pull(layout, 900);
        assertTrue(layout.isRefreshing());
        layout.onRefresh();
        layout.setRefreshing(false);
        assertEquals(1, refreshes[0]);
        // Over the long pull and the refresh, 2 and then 4 follow the pull's 1, and the refresh
        // listener ran exactly once.
        assertEquals("[1, 2, 4]", states.toString());

        states.clear();
        layout.setRefreshing(true);
        // setRefreshing(true) followed by the two-argument setRefreshing with false second reports
        // no state at all.
        layout.setRefreshing(false, false);
        assertEquals("[]", states.toString());
    }
}
