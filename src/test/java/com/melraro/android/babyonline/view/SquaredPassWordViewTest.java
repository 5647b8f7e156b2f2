/*
 * Feeds touch events straight into a SquaredPassWordView laid out as a 600 by 600 square. The
 * points touched along a stroke become the password digits, which the callback reports on release.
 * A stroke that touches a single point triggers no callback but still sets getPassword.
 */
package com.melraro.android.babyonline.view;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SquaredPassWordViewTest {

    /**
     * Each event is recycled right after delivery, so the view must not keep a reference to it.
     */
    private static void touch(SquaredPassWordView v, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.onTouchEvent(e);
        e.recycle();
    }

    @Test
    public void aTouchPathBecomesThePasswordAndASinglePointGivesNone() {
        SquaredPassWordView view = new SquaredPassWordView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 600, 600); // columns and rows at 100, 300, 500
        final List<String> passwords = new ArrayList<>();
        view.setOnPasswordGottenCallback(new SquaredPassWordView.PasswordCallback() {
            @Override public void onPasswordGotten(String password) { passwords.add(password); }
            @Override public void onPasswordBegin() { }
        });

        // The digits run row by row from 1 at top-left: (100,100) is 1, (300,100) is 2, (500,100)
        // is 3 and (500,300) is 6.
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_MOVE, 300, 100);
        touch(view, MotionEvent.ACTION_MOVE, 500, 100);
        touch(view, MotionEvent.ACTION_MOVE, 500, 300);
        touch(view, MotionEvent.ACTION_MOVE, 300, 100); // already taken: not added again
        touch(view, MotionEvent.ACTION_MOVE, 200, 200); // between points: nothing
        touch(view, MotionEvent.ACTION_UP, 200, 200);
        // Exactly one callback, carrying "1236", arrives on the up event.
        assertEquals("[1236]", passwords.toString());
        assertEquals("1236", view.getPassword());

        touch(view, MotionEvent.ACTION_DOWN, 500, 500);
        touch(view, MotionEvent.ACTION_UP, 500, 500);
        assertEquals(1, passwords.size());
        // The lone point at (500,500) is digit 9, and the callback count stays at 1.
        assertEquals("9", view.getPassword());
    }
}
