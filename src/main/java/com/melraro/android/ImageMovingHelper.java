/*
 * Slowly pans an ImageView's picture left and back again, without end, by rewriting the view's
 * image matrix. The constructor scales the drawable to cover the view's height and 1.5 times its
 * width, and centers it vertically. After the view's queued work it starts a 40-second animation
 * from offset 0 to minus half the view width. Each animation end reverses the direction and starts
 * the next run. Detaching the view stops the loop through destory.
 */
package com.melraro.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

public class ImageMovingHelper {

    private static final long DURATION = 40000;
    private static final String TAG = ImageMovingHelper.class.getSimpleName();
    private final ImageView mImageView;
    private final Matrix mMatrix = new Matrix();
    private final float mDy;
    private final float mScaleFactor;
    private ValueAnimator mCurrentAnimator;
    private boolean mLeftToRight;
    final int mIntrinsicWidth;
    final int mIntrinsicHeight;
    private RectF mDisplayRect = new RectF();

    AnimatorListenerAdapter mAnimatorListenerAdapter = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            mLeftToRight = !mLeftToRight;
            updateDisplayRect();

            if (!mLeftToRight) {
                animate(0, -mImageView.getWidth() * 0.5f);
            } else {
                animate(-mImageView.getWidth() * 0.5f, 0);
            }
        }
    };

    /**
     * The view must already be laid out and hold a drawable, since its width, height and intrinsic
     * size feed the scale. For a 400×300 view and a 200×300 drawable, sx is 600/200 = 3 and sy is
     * 1, so the scale is 3. The scaled height is 900, so mDy is (300 − 900)/2 = −300.
     */
    public ImageMovingHelper(ImageView imageView) {
        mImageView = imageView;
        mImageView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {

            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                destory();
            }
        });
        Drawable drawable = mImageView.getDrawable();
        float sx = mImageView.getWidth() * 1.5f / drawable.getIntrinsicWidth();
        float sy = mImageView.getHeight() / (float) drawable.getIntrinsicHeight();

        mScaleFactor = Math.max(sx, sy);
        float dy = mImageView.getHeight() - drawable.getIntrinsicHeight() * mScaleFactor;
        mDy = dy * 0.5f;
        mMatrix.postScale(mScaleFactor, mScaleFactor);
        mMatrix.postTranslate(0, mDy);

        mImageView.setImageMatrix(mMatrix);
        mIntrinsicWidth = mImageView.getDrawable().getIntrinsicWidth();
        mIntrinsicHeight = mImageView.getDrawable().getIntrinsicHeight();
        updateDisplayRect();
        mImageView.post(new Runnable() {
            @Override
            public void run() {
                animate(0, -mImageView.getWidth() * 0.5f);
            }
        });
    }

    public void destory() {
        if (mCurrentAnimator != null) {
            // Listeners are removed before cancel because cancelling calls onAnimationEnd, which
            // would otherwise start the next pass.
            mCurrentAnimator.removeAllListeners();
            mCurrentAnimator.cancel();
            mCurrentAnimator = null;
        }
    }

    private void animate(float from, float to) {
        Log.i(TAG, String.format("animate from:%.02f to :%.02f", from, to));
        // A fresh wrapper is the target of each run. ObjectAnimator finds its setMatrixTranslateX
        // setter from the "matrixTranslateX" property name.
        MatrixImageView matrixImageView = new MatrixImageView(mImageView, mScaleFactor);
        mCurrentAnimator = ObjectAnimator.ofFloat(matrixImageView,
                "matrixTranslateX", from, to);
        mCurrentAnimator.setDuration(DURATION);
        mCurrentAnimator.addListener(mAnimatorListenerAdapter);
        mCurrentAnimator.start();
    }

    private void updateDisplayRect() {
        // Maps the drawable's intrinsic bounds through mMatrix, which is set only in the
        // constructor. The rect therefore reflects the starting placement, not the current pan.
        mDisplayRect.set(0, 0, mIntrinsicWidth, mIntrinsicHeight);
        mMatrix.mapRect(mDisplayRect);
    }

    class MatrixImageView {
        private final Matrix mMatrix = new Matrix();
        private final ImageView mImageView;
        private float mScaleFactor;

        public MatrixImageView(ImageView imageView, float scale) {
            mImageView = imageView;
            mScaleFactor = scale;
        }

        /**
         * Rebuilds the matrix on every frame from the fixed scale, the animated x offset and the
         * outer mDy, so only the horizontal position changes.
         */
        public void setMatrixTranslateX(float x) {
            mMatrix.reset();
            mMatrix.postScale(mScaleFactor, mScaleFactor);
            mMatrix.postTranslate(x, mDy);
            mImageView.setImageMatrix(mMatrix);
        }
    }
}
