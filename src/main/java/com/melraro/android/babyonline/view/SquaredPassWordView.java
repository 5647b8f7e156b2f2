/*
 * Draws a square three-by-three grid of touch targets and turns a finger drag across them into a
 * digit string. A touch-down clears the buffer and selects the target under the finger. Each move
 * selects newly entered targets, links them in order through Point.mNext and appends their ids 1
 * to 9. Lifting the finger hands the string to PasswordCallback when it has at least two digits,
 * then every target is cleared. onLayout places the targets from the view width, and onDraw
 * renders the linked chain, a live line to the finger, then all targets.
 */
package com.melraro.android.babyonline.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class SquaredPassWordView extends View {

    /**
     * Head and tail of the selected chain; reset() sets both to null.
     */
    private Point mPrevPoint, mStartPoint;
    /**
     * Start holds the last selected target's center and Move holds the finger position; a 0 in any
     * of them suppresses the live line in onDraw.
     */
    private int mStartX, mStartY, mMoveX, mMoveY;
    private int mLength;

    /**
     * Radius of the filled dot, 3% of the layout width.
     */
    private float mPointRadiu;
    /**
     * Radius of the outer ring and half the side of each square hit box, 10% of the width.
     */
    private float mCircleRadiu;
    private Point[] mPoints = new Point[9];
    private Paint mPointPaint, mLinePaint, mCirclePaint;

    /**
     * Ids in selection order; the buffer is kept after the gesture ends, so getPassword still
     * returns it until the next touch-down.
     */
    private StringBuffer mPwdBuffer = new StringBuffer();
    PasswordCallback mPwdGottenCb;

    public static interface PasswordCallback {
        void onPasswordGotten(String password);

        void onPasswordBegin();
    }

    public SquaredPassWordView(Context context) {
        this(context, null);
    }

    public SquaredPassWordView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SquaredPassWordView(Context context, AttributeSet attrs,
                               int defStyle) {
        super(context, attrs, defStyle);
        mPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPointPaint.setStyle(Paint.Style.FILL);
        mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setColor(0xFF7ED6F4);
    }

    class Point {
        private int mId;
        private int mX;
        private int mY;
        private boolean mSelected;
        private Point mNext;

        public int getId() {
            return mId;
        }

        public void setId(int id) {
            this.mId = id;
        }

        public int getX() {
            return mX;
        }

        public void setX(int x) {
            this.mX = x;
        }

        public int getY() {
            return mY;
        }

        public void setY(int y) {
            this.mY = y;
        }

        public boolean isSelected() {
            return mSelected;
        }

        public void setSelected(boolean isSelected) {
            this.mSelected = isSelected;
        }

        public Point() {
        }

        public Point(int id, int x, int y, int width) {
            this.mId = id;
            this.mX = x;
            this.mY = y;
            this.mSelected = false;
        }

        /**
         * Hit test on a square of side 2 * mCircleRadiu around the center, with open bounds, so a
         * touch exactly on the edge misses.
         */
        public boolean isInMyArea(int x, int y) {
            return mX - mCircleRadiu < x && mX + mCircleRadiu > x
                    && mY - mCircleRadiu < y && mY + mCircleRadiu > y;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean canContinue = true;
        // Uses getAction() without masking, so multi-touch pointer actions fall to the default
        // branch and change nothing.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //可能是新输入
                mPwdBuffer.delete(0, mPwdBuffer.length());
                int eventX = (int) event.getX();
                int eventY = (int) event.getY();
                // Every target under the finger is selected, but hit boxes of 20% of the width
                // inside cells of a third never overlap, so at most one matches; for width 300 the
                // boxes are 60 wide in 100-wide cells.
                for (Point child : mPoints) {
                    if (child.isInMyArea(eventX, eventY)) {
                        child.setSelected(true);
                        mStartPoint = child;
                        mPrevPoint = child;
                        mStartX = mStartPoint.getX();
                        mStartY = mStartPoint.getY();
                        onPwdBufferAdd(mStartPoint.getId());
                    }
                }
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                mMoveX = (int) event.getX();
                mMoveY = (int) event.getY();
                for (Point child : mPoints) {
                    // Already selected targets are skipped, so each digit appears at most once per
                    // gesture.
                    if (child.isInMyArea(mMoveX, mMoveY) && !child.isSelected()) {
                        child.setSelected(true);
                        // A gesture that starts between targets has no head yet, so the first
                        // target reached becomes the chain head.
                        if (mStartPoint == null) {
                            mStartPoint = child;
                            mPrevPoint = child;
                        } else {
                            mPrevPoint.mNext = child;
                        }
                        mPrevPoint = child;
                        // The live line now starts from this target's center.
                        mStartX = mPrevPoint.getX();
                        mStartY = mPrevPoint.getY();
                        onPwdBufferAdd(mPrevPoint.getId());
                    }
                }
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Single-point patterns, and gestures a parent took over, are dropped without a
                // callback.
                if (mPwdBuffer.length() > 1 && event.getAction() == MotionEvent.ACTION_UP) {
                    if (mPwdGottenCb != null)
                        mPwdGottenCb.onPasswordGotten(mPwdBuffer.toString());
                }
                reset();
                // Zeroing these hides the live line on the next draw.
                mMoveX = mMoveY = mStartX = mStartY = 0;
                invalidate();
                canContinue = false;
                break;
            default:
                break;
        }
        return canContinue;
    }

    private void onPwdBufferAdd(int id) {
        mPwdBuffer.append(id);
    }

    private void reset() {
        for (Point p : mPoints) {
            p.setSelected(false);
            p.mNext = null;
        }
        mPrevPoint = mStartPoint = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super sets the size from the specs; then landscape copies the height to the width and
        // portrait copies the width to the height, so the view is square.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setMeasuredDimension(getMeasuredHeight(), getMeasuredHeight());
        } else {
            setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Recomputed only when the bounds change; the points array is filled with new Point
        // objects, so earlier selection flags are not carried over.
        if (changed) {
            // Example: width 300 gives a dot radius of 9, a ring radius of 30 and a line width of
            // 18.
            mLength = (right - left);
            mPointRadiu = mLength * 0.03f;
            mCircleRadiu = mLength * 0.1f;
            initPionts(mPoints);
            mLinePaint.setStrokeWidth(mPointRadiu * 2);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // draw lines
        if (mMoveX != 0 && mMoveY != 0 && mStartX != 0 && mStartY != 0) {
            canvas.drawLine(mStartX, mStartY, mMoveX, mMoveY, mLinePaint);
            mPointPaint.setColor(0xFF95DEF7);
            canvas.drawCircle(mMoveX, mMoveY, mPointRadiu, mPointPaint);
        }
        // Walks the chain from its head and draws one segment for each consecutive pair, in
        // selection order.
        for (Point from = mStartPoint; from != null; from = from.mNext) {
            final Point to = from.mNext;
            if (to != null) {
                canvas.drawLine(from.getX(), from.getY(), to.getX(), to.getY(), mLinePaint);
            }
        }
        // Targets are drawn last so they sit on top of the lines.
        for (Point p : mPoints) {
            drawPoint(p, canvas, p.isSelected());
        }
    }

    private void initPionts(Point[] points) {
        // Each cell is a third of mLength, and centers sit half a cell in, for example at 50, 150
        // and 250 for width 300, shifted by the left and top padding.
        float length = mLength / 3.0f;
        for (int i = 0; i < 9; i++) {
            // Index i runs row by row, so ids 1 to 3 form the top row and 7 to 9 the bottom row.
            int row = i / 3, col = i % 3;
            int pX = (int) (length * (col + 0.5)) + getPaddingLeft(), pY = (int) (length * (row + 0.5) + getPaddingTop());
            points[i] = new Point(i + 1, pX, pY, (int) (mPointRadiu * 2));
        }
    }

    private void drawPoint(Point p, Canvas canvas, boolean isSelected) {
        if (isSelected) {
            mPointPaint.setColor(0xFFFAFEFF);
            mCirclePaint.setColor(0xFFFAFEFF);
            mCirclePaint.setStrokeWidth(mCircleRadiu * 0.15f);
        } else {
            mPointPaint.setColor(0xFF95DEF7);
            mCirclePaint.setColor(0xFF95DEF7);
            // A stroke width of 0 draws a hairline ring around unselected targets.
            mCirclePaint.setStrokeWidth(0);
        }
        canvas.drawCircle(p.getX(), p.getY(), mPointRadiu, mPointPaint);
        canvas.drawCircle(p.getX(), p.getY(), mCircleRadiu, mCirclePaint);
    }

    public String getPassword() {
        return mPwdBuffer.toString();
    }


    /**
     * Only one callback is kept; a later call replaces the earlier one.
     */
    public void setOnPasswordGottenCallback(PasswordCallback cb) {
        this.mPwdGottenCb = cb;
    }

    ImageView imageView;


}
