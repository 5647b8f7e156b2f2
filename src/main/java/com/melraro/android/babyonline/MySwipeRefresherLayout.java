/*
 * Extends the pull-to-refresh layout so a separate listener hears each phase of a pull. It reports
 * pre-refresh when the parent intercepts a drag, refreshing when the refresh callback fires,
 * cancel on a release that starts no refresh, and end when refreshing is switched off. The layout
 * is the parent's own refresh listener and passes each refresh on to the listener stored by
 * setOnRefreshListener. mRefreshed carries state from onRefresh to the touch callbacks.
 */
package com.melraro.android.babyonline;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

import junit.framework.Assert;

/**
 * 可通知刷新状态变化的下拉刷新布局
 */
public class MySwipeRefresherLayout extends SwipeRefreshLayout implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Set once onRefresh has fired since the last intercepted drag, so that onTouchEvent does not
     * report a cancel after a refresh began.
     */
    private boolean mRefreshed = false;
    private OnRefreshListener mRefreshListener;
    private OnRefreshStateListener mOnRefreshStateListener;

    public MySwipeRefresherLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This goes through super because the overridden setOnRefreshListener only stores the
        // outer listener and would never hook the parent.
        super.setOnRefreshListener(this);
    }

    /**
     * 父类拦截事件时,通知进入预刷新状态
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean ret = super.onInterceptTouchEvent(ev);
        // An intercepted gesture starts a new pull, so the flag is reset before pre-refresh is
        // reported.
        if (ret) {
            mRefreshed = false;
            if (mOnRefreshStateListener != null) {
                mOnRefreshStateListener.onRefreshStateChanged(OnRefreshStateListener.STATE_PRE_REFRESH);
            }
        }
        return ret;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean ret = super.onTouchEvent(ev);
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            if (mOnRefreshStateListener != null) {
                // Reports CANCEL for any ACTION_UP reaching this view when onRefresh has not fired
                // since the last intercepted drag and the release has not started a refresh.
                if (!mRefreshed && !isRefreshing()) {
                    mOnRefreshStateListener.onRefreshStateChanged(OnRefreshStateListener.STATE_REFRESH_CANCEL);
                }
            }
        }
        return ret;
    }

    @Override
    public void onRefresh() {
        mRefreshed = true;
        // With no outer listener, the flag is still set but REFRESHING is not reported.
        if (mRefreshListener != null) {
            if (mOnRefreshStateListener != null) {
                mOnRefreshStateListener.onRefreshStateChanged(OnRefreshStateListener.STATE_REFRESHING);
            }
            mRefreshListener.onRefresh();
        }
    }

    @Override
    public void setOnRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
        // The assertion rejects this layout itself, which would make onRefresh call itself without
        // end.
        Assert.assertNotSame(this, listener);
    }

    public void setOnRefreshStateListener(OnRefreshStateListener listener) {
        mOnRefreshStateListener = listener;
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        setRefreshing(refreshing, true);
    }

    public void setRefreshing(boolean refreshing, boolean triggerCallback) {
        boolean isrefreshing = isRefreshing();
        super.setRefreshing(refreshing);
        // END is reported only when the state read before the parent call goes from true to false;
        // setRefreshing(false) while idle reports nothing.
        if (triggerCallback && (isrefreshing & !refreshing & mOnRefreshStateListener != null)) {
            mOnRefreshStateListener.onRefreshStateChanged(OnRefreshStateListener.STATE_REFRESH_END);
        }
    }

    /**
     * State codes in the order a pull moves through them; CANCEL or END closes a cycle.
     */
    public interface OnRefreshStateListener {
        final int STATE_PRE_REFRESH = 1;
        final int STATE_REFRESHING = 2;
        final int STATE_REFRESH_CANCEL = 3;
        final int STATE_REFRESH_END = 4;

        void onRefreshStateChanged(int state);
    }
}
