/*
 * Fills an ObservableScrollView with thirty fixed-height rows and drags it with synthetic touch
 * events. The callbacks report each scroll as a new and an old value and signal when the end of
 * the list is reached. The test checks the values after one upward drag, then that repeated drags
 * reach the end.
 */
package com.melraro.android.babyonline.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ObservableScrollViewTest {

    /**
     * Sends a down event, ten evenly spaced moves 10 ms apart and an up event, then idles the main
     * looper to run posted scroll work. For 400 to 100, move i lands at 400 - 30·i, so move 10 is
     * at 100.
     */
    private static void drag(ObservableScrollView list, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, fromY + (toY - fromY) * i / 10, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 50, toY, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void reportsTheRunningScrollAndTheEnd() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ObservableScrollView list = new ObservableScrollView(activity, null);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < 30; i++) items.add("item " + i);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, items) {
            @Override
            public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
                TextView v = (TextView) super.getView(position, convertView, parent);
                // Each row is 100 pixels high, so the thirty rows total 3000 pixels of content.
                v.setLayoutParams(new AbsListView.LayoutParams(-1, 100));
                return v;
            }
        });
        activity.setContentView(list);
        // Layout finishes before the callbacks are set, so scrolls from the first layout are not
        // recorded.
        ShadowLooper.idleMainLooper();

        final List<int[]> scrolls = new ArrayList<>();
        final boolean[] end = new boolean[1];
        list.setCallbacks(new ObservableScrollView.Callbacks() {
            @Override public void onScrollChanged(int scrollY, int oldScrollY) { scrolls.add(new int[]{scrollY, oldScrollY}); }
            @Override public void onEndReached() { end[0] = true; }
        });

        drag(list, 400, 100);
        assertFalse(scrolls.isEmpty());
        int[] last = scrolls.get(scrolls.size() - 1);
        // Dragging upward is reported as a negative scrollY below the previous value.
        assertTrue("content moved up: " + last[0], last[0] < 0 && last[0] < last[1]);
        assertFalse(end[0]);

        // Repeats 400-pixel drags at most 12 times, stopping as soon as the end callback fires.
        for (int i = 0; i < 12 && !end[0]; i++) drag(list, 400, 0);
        assertTrue(end[0]);
    }
}
