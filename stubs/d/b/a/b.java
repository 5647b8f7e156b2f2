/*
 * Stand-in for the badge library that the app's code names d.b.a: a red dot drawn in the top
 * right corner of a view, over its content.
 */
package d.b.a;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

public class b {

    private final float mDensity;
    private int mSizeDp = 10;
    private View mTarget;
    private GradientDrawable mDot;

    b(Context context) {
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    /** The size of the dot in dp. */
    public b d(int sizeDp) {
        mSizeDp = sizeDp;
        return this;
    }

    /** Shows the dot on the view. */
    public b a(View target) {
        j();
        int size = Math.round(mSizeDp * mDensity);
        mDot = new GradientDrawable();
        mDot.setShape(GradientDrawable.OVAL);
        mDot.setColor(0xFFE53935);
        mDot.setBounds(target.getWidth() - size, 0, target.getWidth(), size);
        target.getOverlay().add(mDot);
        mTarget = target;
        return this;
    }

    /** Removes the dot. */
    public void j() {
        if (mTarget != null) {
            mTarget.getOverlay().remove(mDot);
            mTarget = null;
        }
    }
}
