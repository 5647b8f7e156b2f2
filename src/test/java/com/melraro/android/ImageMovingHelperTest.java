/*
 * Robolectric test of ImageMovingHelper on a 400x300 matrix-scaled ImageView that shows a 200x300
 * bitmap. It checks the initial scale and vertical centering, samples the horizontal pan frame by
 * frame, and checks that the pan stops once the view is detached. The @After method restores the
 * animator duration scale, which is global to all animators.
 */
package com.melraro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.os.Looper;
import android.os.SystemClock;


import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ImageMovingHelperTest {

    /**
     * Copies the image matrix before reading its nine values, so the view's own matrix is left
     * untouched.
     */
    private static float[] values(ImageView v) {
        float[] m = new float[9];
        new Matrix(v.getImageMatrix()).getValues(m);
        return m;
    }

    @Test
    public void pansHalfTheWidthEachWayUntilDetached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.MATRIX);
        image.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888)));
        root.addView(image, new FrameLayout.LayoutParams(400, 300));
        activity.setContentView(root);
        // Runs pending layout so the view is sized 400x300 before the helper is created.
        ShadowLooper.idleMainLooper();

        // The 40 s pans run at a hundredth of that here; every frame is drawn.
        ValueAnimator.setDurationScale(0.01f);
        new ImageMovingHelper(image);
        float[] m = values(image);
        assertEquals(3f, m[Matrix.MSCALE_X], 0.001f);      // 1.5 x 400 / 200
        assertEquals(-300f, m[Matrix.MTRANS_Y], 0.001f);    // (300 - 900) / 2

        // One pan to the left by half the width, then back: sampled frame by frame.
        float min = 0, back = 0;
        // Samples about 700 ms of uptime, running one main-looper task per step. min tracks the
        // leftmost translation, and back records the latest later value once min has passed -199,
        // which shows the pan has turned around.
        long end = SystemClock.uptimeMillis() + 700;
        while (SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            float x = values(image)[Matrix.MTRANS_X];
            // At scale 3 the image is 600 pixels wide in a 400-pixel view, so the translation may
            // only range from 0 to -200.
            assertTrue(x <= 0 && x >= -200.001f);
            if (x < min) min = x; else if (min < -199) back = x;
        }
        assertEquals(-200f, min, 1f);
        assertTrue("turned back: " + back, back > -190);

        // After removal, the translation is recorded and 200 ms of main-looper time is let pass;
        // an unchanged value shows the animation stopped on detach.
        root.removeView(image);
        back = values(image)[Matrix.MTRANS_X];
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(back, values(image)[Matrix.MTRANS_X], 0.001f);
    }

    @After
    public void restoreDurationScale() {
        // Runs even when the test fails, so later tests get normal animation durations back.
        ValueAnimator.setDurationScale(1f);
    }
}
