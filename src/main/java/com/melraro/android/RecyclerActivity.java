/*
 * Base screen for a list that subclasses fill through hooks, with all real data work done on
 * background threads. onCreate calls onSetContentView and onInitRecycler, then starts one task.
 * That task deletes old data, loads local data and hands it to doneLoadLocal on the UI thread;
 * when a network is connected it calls doLoadRemote and passes the result to doneLoadRemote. If
 * loadMoreAvailable is true, a scroll listener calls doLoadMore once the last row is fully shown.
 * The listener is detached until that load finishes, so only one page is requested at a time.
 * setEmptyText shows or hides a placeholder with delays so short loads do not flash, and onDestroy
 * cancels outstanding work.
 */
package com.melraro.android;

import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.melraro.android.lnas.babyonline.R;
import com.umeng.analytics.MobclickAgent;

public class RecyclerActivity extends AppCompatActivity {

    /**
     * Delay before a pending placeholder is hidden.
     */
    private static final int MIN_SHOW_TIME = 500; // ms
    /**
     * Delay before the placeholder appears, so loads shorter than this never show it.
     */
    private static final int MIN_DELAY = 500; // ms

    protected RecyclerView mRecycler;
    /**
     * Holds the most recently started task; a load-more task replaces the initial one here, so
     * onDestroy cancels only the last.
     */
    private AsyncTask<Object, Object, Object> mTask;
    /**
     * Remote work a subclass starts itself; it is cancelled in onDestroy.
     */
    protected Cancelable mRemoteCancellableTask;
    protected View mProgressContainer;

    private final Runnable mDelayedHide = new Runnable() {
        public void run() {
            mProgressContainer.setVisibility(View.GONE);
        }
    };

    private final Runnable mDelayedShow = new Runnable() {
        public void run() {
            mProgressContainer.setVisibility(View.VISIBLE);
        }
    };
    /**
     * Set once the initial task finishes, after which setEmptyText hides the spinner and leaves
     * only the text.
     */
    protected boolean mBackgroundFinished = false;
    protected DividerItemDecoration mItemDecoration;

    /**
     * A subclass can set this to false in onSetContentView or onInitRecycler to stop the initial
     * load from starting.
     */
    protected boolean mConfirmLoading = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onSetContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mProgressContainer = findViewById(R.id.desc_empty_container);
        mRecycler = (RecyclerView) findViewById(R.id.recycler_view);

        onInitRecycler(savedInstanceState);

        if (loadMoreAvailable()) {
            mOnScrollListener = new RecyclerView.OnScrollListener() {
                Rect mLocalVisibleRect = new Rect();
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    final LinearLayoutManager layout = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int last = layout.findLastVisibleItemPosition();

                    // Continues only when the adapter's last position is among the laid-out views.
                    if (last != RecyclerView.NO_POSITION && last == layout.getItemCount() - 1) {
                        View bottomV = recyclerView.getChildAt(recyclerView.getChildCount() - 1);

                        boolean is_visible = bottomV.getLocalVisibleRect(mLocalVisibleRect);

                        // Fires only when the bottom edge of the last view is on screen, meaning
                        // the row is shown in full and not just partly.
                        if (is_visible && mLocalVisibleRect.bottom >= bottomV.getHeight()) {
                            final int pos = layout.getItemCount() - 1;
                            // The id is read on the UI thread before the load so doneLoadMore can
                            // tell which row the page was requested after.
                            final long id = mRecycler.getAdapter().getItemId(pos);

                            mTask = new AsyncTask<Object, Object, Object>() {

                                @Override
                                protected Object doInBackground(Object... params) {
                                    return doLoadMore(pos, true);

                                }

                                @Override
                                protected void onPostExecute(Object o) {
                                    super.onPostExecute(o);
                                    doneLoadMore(id, o);
                                    findViewById(R.id.loading_more_progress).setVisibility(View.GONE);
                                    // Reattaches the listener, allowing the next page to be
                                    // requested; a cancelled load leaves it detached.
                                    mRecycler.setOnScrollListener(mOnScrollListener);
                                }

                                @Override
                                protected void onCancelled() {
                                    super.onCancelled();
                                    findViewById(R.id.loading_more_progress).setVisibility(View.GONE);
                                }

                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();
                                    findViewById(R.id.loading_more_progress).setVisibility(View.VISIBLE);
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                            // Detaching right after starting stops further scroll events from
                            // queuing duplicate loads of the same page.
                            mRecycler.setOnScrollListener(null);
                        }
                    }
                }
            };
            mRecycler.setOnScrollListener(mOnScrollListener);
        }
        mTask = new AsyncTask<Object, Object, Object>() {
            // Local
            @Override
            protected Object doInBackground(Object... params) {
                // Finishing is checked first so a closing screen skips deleting and reading local
                // data.
                if (! isFinishing()) {
                    doDeleteOld();
                    Object v = doLoadLocal();
                    // Sends the local result to onProgressUpdate, so it is shown before the slower
                    // network call begins.
                    publishProgress(v);
                }

                Object v = null;
                // Remote
                ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo ni = cm.getActiveNetworkInfo();
                // Without a connected network the remote step is skipped and doneLoadRemote
                // receives null.
                if (ni != null && ni.isConnected() && !isFinishing()) {
                    v = doLoadRemote(params);
                }
                return v;
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                super.onProgressUpdate(values);
                if (!isFinishing()) {
                    doneLoadLocal(values[0]);
                }
            }

            @Override
            protected void onPostExecute(Object v) {
                // Do not run the callback on a dead activity
                mBackgroundFinished = true;
                if (!isFinishing()) {
                    doneLoadRemote(v);
                }
                // Clears the field only if a load-more task has not replaced it since.
                if (mTask == this) mTask = null;
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                if (mTask == this) mTask = null;
            }
        };

        if(mConfirmLoading)
        {
            mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            setEmptyText("加载中...");
        }
        final FloatingActionButton fab = (FloatingActionButton)findViewById(R.id.fab);
        if(fab != null)
        {
            // The button starts hidden and slides in after 300 ms; the show and hide animations
            // are set only after that first show.
            fab.hide(false);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    fab.show(true);
                    fab.setShowAnimation(AnimationUtils.loadAnimation(RecyclerActivity.this, R.anim.show_from_bottom));
                    fab.setHideAnimation(AnimationUtils.loadAnimation(RecyclerActivity.this, R.anim.hide_to_bottom));
                }
            }, 300);
            mRecycler.addOnScrollListener(new RecyclerView.OnScrollListener(){
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Movements of 6 px or less are ignored so small jitters do not toggle the
                    // button; content scrolling down hides it and scrolling up shows it.
                    if(Math.abs(dy) > 6)
                    {
                        if(dy > 0)
                        {
                            fab.hide(true);
                        }
                        else {
                            fab.show(true);
                        }
                    }
                }
            });
        }
    }

    /**
     * Read once in onInitRecycler; the value returned at that point decides whether the adapter
     * uses stable ids.
     */
    protected boolean hasStableIds() {
        return false;
    }

    protected void onInitRecycler(Bundle savedInstanceState) {
        mItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        mRecycler.addItemDecoration(mItemDecoration);
        LinearLayoutManager l = new LinearLayoutManager(this);
        l.setOrientation(LinearLayoutManager.VERTICAL);
        mRecycler.setLayoutManager(l);
        mRecycler.setItemAnimator(new DefaultItemAnimator());
        // The adapter holds no data and forwards every call to the overridable methods below, so a
        // subclass supplies its data by overriding those.
        RecyclerView.Adapter adapter = new RecyclerView.Adapter() {
            @Override
            public int getItemViewType(int position) {
                return RecyclerActivity.this.getItemViewType(position);
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return RecyclerActivity.this.onCreateViewHolder(parent, viewType);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                RecyclerActivity.this.onBindViewHolder(holder, position);
            }

            @Override
            public int getItemCount() {
                return RecyclerActivity.this.getItemCount();
            }

            @Override
            public long getItemId(int position) {
                return RecyclerActivity.this.getItemId(position);
            }
        };

        adapter.setHasStableIds(hasStableIds());
        mRecycler.setAdapter(adapter);
    }

    private RecyclerView.OnScrollListener mOnScrollListener;

    /**
     * Read only during onCreate; a later change has no effect.
     */
    protected boolean loadMoreAvailable() {
        return false;
    }


    /**
     * Called on the UI thread with the id of the row that was last when loading began and the
     * result of doLoadMore.
     */
    protected void doneLoadMore(long id, Object o) {

    }

    /**
     * Runs on a background thread; current_pos is the adapter position of the last row.
     */
    protected Object doLoadMore(int current_pos, boolean head_item) {
        return null;
    }

    protected void onSetContentView() {
        setContentView(R.layout.recycler_activity);
    }

    /**
     * Runs on the background thread before doLoadLocal, and is skipped when the activity is
     * finishing.
     */
    protected void doDeleteOld() {
    }

    protected Object doLoadLocal() {
        return null;
    }

    protected void doneLoadLocal(Object value) {

    }

    protected Object doLoadRemote(Object[] params) {
        return null;
    }

    /**
     * Clears the placeholder; subclasses that override this and still need it hidden must call
     * this method too.
     */
    protected void doneLoadRemote(Object value) {
        setEmptyText(null);
    }

    protected int getItemViewType(int position) {
        return 0;
    }

    protected RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    protected void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    protected int getItemCount() {
        return 0;
    }

    protected long getItemId(int position) {
        return RecyclerView.NO_ID;
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the remote work and the last started task, and drops the added scroll listeners before
        // the views go away.
        if (mRemoteCancellableTask != null) {
            mRemoteCancellableTask.cancel();
        }
        if (mTask != null) {
            mTask.cancel(true);
        }
        mRecycler.clearOnScrollListeners();
        super.onDestroy();
    }

    protected void setEmptyText(CharSequence text) {
        // The placeholder is shown only when there is text and the list is empty, so null or an
        // empty string always leads to hiding.
        boolean visible = !TextUtils.isEmpty(text) && getItemCount() <= 0;
        int visibility = visible ? View.VISIBLE : View.GONE;
        if (visibility == View.VISIBLE) {

            // Both pending actions are cancelled first so only the latest request takes effect;
            // for example, "loading" followed by a null call 200 ms later cancels the show before
            // it runs, and nothing appears.
            mProgressContainer.removeCallbacks(mDelayedHide);
            mProgressContainer.removeCallbacks(mDelayedShow);
            mProgressContainer.postDelayed(mDelayedShow, MIN_DELAY);

        } else {

            mProgressContainer.removeCallbacks(mDelayedHide);
            mProgressContainer.removeCallbacks(mDelayedShow);
            mProgressContainer.postDelayed(mDelayedHide, MIN_SHOW_TIME);
        }
        if (!TextUtils.isEmpty(text)) {
            TextView tv = (TextView) mProgressContainer.findViewById(android.R.id.empty);
            // The text view is briefly made visible while the new text is set, then given the
            // computed visibility.
            tv.setVisibility(View.VISIBLE);
            tv.setText(text);
            tv.setVisibility(visibility);
            // Before the initial task completes the spinner shows with the text; after it, only
            // the text remains.
            if (mBackgroundFinished) {
                mProgressContainer.findViewById(android.R.id.progress).setVisibility(View.INVISIBLE);
            } else {
                mProgressContainer.findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Lets subclasses register their own remote work in mRemoteCancellableTask so that onDestroy
     * can stop it.
     */
    interface Cancelable {
        public boolean isCanceled();

        public void cancel();
    }
}
