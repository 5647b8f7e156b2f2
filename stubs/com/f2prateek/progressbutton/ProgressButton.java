/*
 * Stand-in for the progressbutton library's ProgressButton, which no registry serves: a View that
 * draws its progress of max as a pie over the unpinned drawable, and the pinned drawable once the
 * progress is complete. Only the members the app calls.
 */
package com.f2prateek.progressbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

public class ProgressButton extends View {

    private final Paint mPiePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private Drawable mPinnedDrawable;
    private Drawable mUnpinnedDrawable;
    private int mMax = 100;
    private int mProgress;

    public ProgressButton(Context context) {
        super(context);
        mPiePaint.setColor(0x992E7D32);
    }

    public void setPinnedDrawable(Drawable drawable) {
        mPinnedDrawable = drawable;
        requestLayout();
        invalidate();
    }

    public void setUnpinnedDrawable(Drawable drawable) {
        mUnpinnedDrawable = drawable;
        requestLayout();
        invalidate();
    }

    public void setMax(int max) {
        mMax = max;
        invalidate();
    }

    public void setProgress(int progress) {
        mProgress = Math.max(0, Math.min(progress, mMax));
        invalidate();
    }

    private Drawable current() {
        // In this stub the pinned drawable appears once progress reaches max, unlike the library's
        // ProgressButton, a CompoundButton whose checked (pinned) state picks that drawable
        // whatever the progress.
        return mProgress >= mMax && mPinnedDrawable != null ? mPinnedDrawable : mUnpinnedDrawable;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = current();
        int size = d != null ? Math.max(d.getIntrinsicWidth(), d.getIntrinsicHeight()) : 0;
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable d = current();
        if (d == null) {
            return;
        }
        int w = d.getIntrinsicWidth();
        int h = d.getIntrinsicHeight();
        int left = (getWidth() - w) / 2;
        int top = (getHeight() - h) / 2;
        d.setBounds(left, top, left + w, top + h);
        d.draw(canvas);
        if (mMax > 0 && mProgress < mMax) {
            mOval.set(left, top, left + w, top + h);
            canvas.drawArc(mOval, -90, 360f * mProgress / mMax, true, mPiePaint);
        }
    }
}
