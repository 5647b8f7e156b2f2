package com.melraro.android;

import android.widget.ImageView;

/**
 * Keeps the home header's background picture panning until released.
 */
public class BackgroundHolder {

    private final ImageView mCanvas;
    private ImageMovingHelper mHelper;
    private boolean mReleased;

    public BackgroundHolder(ImageView canvas) {
        mCanvas = canvas;
        canvas.setScaleType(ImageView.ScaleType.MATRIX);
        // The pan is sized from the view, so it starts once the view has been laid out.
        canvas.post(new Runnable() {
            @Override
            public void run() {
                if (!mReleased && mCanvas.getDrawable() != null && mCanvas.getWidth() > 0) {
                    mHelper = new ImageMovingHelper(mCanvas);
                }
            }
        });
    }

    public void release() {
        mReleased = true;
        if (mHelper != null) {
            mHelper.destory();
            mHelper = null;
        }
    }
}
