/*
 * Turns ListView scrolling into a running vertical offset and reports it to a registered
 * Callbacks. On each scroll event, ListViewScrollTracker snapshots the top of every visible child
 * keyed by adapter position and compares it with the previous snapshot to get the pixel change.
 * The view adds that change to mOldTop and reports the new and old totals. The tracker exists only
 * between attach and detach, and reports are made only while a scroll is in progress and a
 * listener is set.
 */
package com.melraro.android.babyonline.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.AbsListView;
import android.widget.ListView;

public class ObservableScrollView extends ListView {

    
    public static final String TAG = "ObservableScrollView";
    /**
     * Receives offset and end-of-list reports; while null, scroll events are ignored.
     */
    private Callbacks mCallbacks;
    /**
     * Accumulated offset since construction; it falls as content moves up, because child tops
     * shrink.
     */
    private int mOldTop;
    private int mOldFirstVisibleItem;
    private ListViewScrollTracker mTracker;

    private boolean mDown;
    public interface Callbacks {
        public void onScrollChanged(int scrollY, int oldScrollY);

        public void onEndReached();
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);


        setOnScrollListener(new OnScrollListener() {
            // Holds the latest scroll state so that onScroll calls made while idle are skipped.
            int mScrollState = SCROLL_STATE_IDLE;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mScrollState = scrollState;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (mScrollState != SCROLL_STATE_IDLE && mCallbacks != null) {
                    final int incrementOffset = mTracker.calculateIncrementalOffset(firstVisibleItem, visibleItemCount);
                    int oldTop = mOldTop;
                    mOldTop += incrementOffset;
                    // Example: item 5 moving from top 100 to 80 gives -20, so mOldTop goes from 0
                    // to -20 and both values are reported.
                    if (mOldTop != oldTop) {
                        mCallbacks.onScrollChanged(mOldTop, oldTop);
                        // The end is reported only together with a real offset change, when the
                        // last visible position is the last item.
                        if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
                            mCallbacks.onEndReached();
                        }
                    }
                }
            }
        });
        mOldTop = 0;
        mOldFirstVisibleItem = 0;
        mDown = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Created here because it reads the child views of this list.
        mTracker = new ListViewScrollTracker(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        mTracker = null;
        super.onDetachedFromWindow();
    }


    public void setCallbacks(Callbacks listener) {
        mCallbacks = listener;
    }


	public static class ListViewScrollTracker {
        private AbsListView mListView;
        /**
         * Last snapshot of adapter position to child top in pixels; null before the first call and
         * after clear().
         */
        private SparseArray<Integer> mPositions;

        public ListViewScrollTracker(AbsListView listView) {
            mListView = listView;
        }

        public int calculateIncrementalOffset(int firstVisiblePosition, int visibleItemCount) {
            // rebuild position cache + store previous position cache for comparison
            final SparseArray<Integer> oldPositions = mPositions;
            mPositions = new SparseArray<Integer>();
            // Child index i stands for adapter position firstVisiblePosition + i, so
            // visibleItemCount must not exceed the child count.
            for (int i = 0; i < visibleItemCount; i++) {
                mPositions.put(firstVisiblePosition + i, mListView.getChildAt(i).getTop());
            }
            // offset is taken from the first previously cached item that is still visible
            if (oldPositions != null) {
                // Keys come back in ascending order, so the lowest old position that is still
                // visible decides the offset; in plain scrolling every row shifts by the same
                // amount.
                for (int i = 0; i < oldPositions.size(); i++) {
                    int positionIndex = oldPositions.keyAt(i);
                    int oldItemTop = oldPositions.get(positionIndex);
                    Integer newItemTopObject = mPositions.get(positionIndex);
                    if (newItemTopObject != null) {
                        return newItemTopObject - oldItemTop;
                    }
                }
            }
            // nothing changed
            return 0;
        }


        public void clear() {
            mPositions = null;
        }

    }

}
