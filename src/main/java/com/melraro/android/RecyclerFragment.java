/*
 * Base fragment that shows a vertical list with dividers, whose rows, item count and data loading
 * come from overridable hooks. When the view is created, it sets up an adapter that forwards every
 * call to the fragment's own methods. It then starts one background task that delivers local data
 * first and remote data afterwards through the doLoad/doneLoad pairs. If a subclass enables
 * paging, reaching the last row starts a load-more task. Both tasks share mTask, so no new page is
 * requested while another load runs, and onDestroy cancels whichever is pending.
 */
package com.melraro.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.melraro.android.lnas.babyonline.R;

public class RecyclerFragment extends Fragment {

    protected RecyclerView mRecycler;
    protected DividerItemDecoration mItemDecoration;

    /**
     * Set on the UI thread once the initial load completes; setEmptyText reads it to decide
     * whether its spinner stays visible.
     */
    protected boolean mBackgroundFinished = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain the recycler, the empty-state container with its text and
        // progress views, and the load-more progress view looked up later.
        return inflater.inflate(R.layout.recycler_with_empty_progress, container, false);
    }

    /**
     * Read once in onViewCreated, so it must be set before then. When false, the initial task is
     * neither stored in mTask nor executed.
     */
    protected boolean mConfirmLoading = true;

    /**
     * Returning true makes onViewCreated install the scroll listener that pages in more rows;
     * doLoadMore runs on a background thread and doneLoadMore then runs on the UI thread.
     */
    protected boolean loadMoreAvailable(){return false;}
    protected void doneLoadMore(long last, Object result){}
    protected Object doLoadMore(long last, boolean initial){return null;}


    /**
     * Holds whichever task is running, initial or load-more; each task clears it when it finishes
     * or is cancelled.
     */
    private AsyncTask<Object,Object,Object>  mTask;
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecycler = (RecyclerView) view.findViewById(R.id.recycler_view);
        mItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        mRecycler.addItemDecoration(mItemDecoration);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecycler.setLayoutManager(layoutManager);
        mRecycler.setItemAnimator(new DefaultItemAnimator());

        if(loadMoreAvailable()){
            mRecycler.setOnScrollListener(new RecyclerView.OnScrollListener(){
                // Edge flag so that one arrival at the bottom requests one page; it resets only
                // after the last row scrolls out of view.
                boolean mLastInBottom = false;

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    // True when the last row is on screen: with 20 rows, a last visible position
                    // of 19 equals 20 - 1.
                    if(layoutManager.findLastVisibleItemPosition()== layoutManager.getItemCount()-1){
                        if(!mLastInBottom){
                            //do load more
                            mLastInBottom = true;

                            // Skipped while any load is running, the initial one included; that
                            // arrival at the bottom then requests nothing until the user scrolls
                            // away and back.
                            if(mTask == null){
                                // The id of the current last row is captured now and passed to
                                // both the background and the UI-thread hooks as the paging
                                // cursor.
                                final long id = mRecycler.getAdapter().getItemId(layoutManager.getItemCount()-1);
                                mTask = new AsyncTask<Object, Object, Object>(){

                                    @Override
                                    protected Object doInBackground(Object... objects) {
                                        // The initial argument is always true from this call site.
                                        return doLoadMore(id, true);
                                    }

                                    @Override
                                    protected void onPostExecute(Object o) {
                                        super.onPostExecute(o);
                                        doneLoadMore(id, o);

                                        // The progress view shown in onPreExecute is hidden only
                                        // after the subclass has consumed the page.
                                        getView().findViewById(R.id.loading_more_progress).setVisibility(View.GONE);
                                        mTask = null;
                                    }

                                    @Override
                                    protected void onCancelled() {
                                        super.onCancelled();
                                        if (getView() != null) getView().findViewById(R.id.loading_more_progress).setVisibility(View.GONE);
                                        mTask = null;
                                    }

                                    @Override
                                    protected void onPreExecute() {
                                        super.onPreExecute();
                                        getView().findViewById(R.id.loading_more_progress).setVisibility(View.VISIBLE);
                                    }
                                };
                                mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                            }
                        }
                    }else{
                        mLastInBottom = false;
                    }
                }
            });
        }

        // Every adapter callback forwards to the fragment's overridable method, so subclasses
        // supply rows without writing an adapter.
        RecyclerView.Adapter adapter = new RecyclerView.Adapter() {
            @Override
            public int getItemViewType(int position) {
                return RecyclerFragment.this.getItemViewType(position);
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return RecyclerFragment.this.onCreateViewHolder(parent, viewType);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                RecyclerFragment.this.onBindViewHolder(holder, position);
            }

            @Override
            public int getItemCount() {
                return RecyclerFragment.this.getItemCount();
            }

            @Override
            public long getItemId(int position) {
                return RecyclerFragment.this.getItemId(position);
            }
        };
        mRecycler.setAdapter(adapter);

        AsyncTask<Object, Object, Object> loadTask = new AsyncTask<Object,Object,Object>(){
            @Override
            protected Object doInBackground(Object... objects) {
                // The start time also covers the local load, so the one-second floor counts from
                // the task's start.
                long beginTime = SystemClock.uptimeMillis();
                Object tmp = RecyclerFragment.this.doLoadLocal();
                // Hands the local result to onProgressUpdate, so doneLoadLocal runs on the UI
                // thread while the remote load proceeds here.
                publishProgress(tmp);

                ConnectivityManager connectivity = (ConnectivityManager) view.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = connectivity.getActiveNetworkInfo();
                // Without a connected network the remote step is skipped and doneLoadRemote
                // receives null.
                if (info == null || !info.isConnected()) {
                    tmp = null;
                }else{
                    tmp = RecyclerFragment.this.doLoadRemote(objects);
                    // keep the loading indicator visible for at least one second
                    long costTime = SystemClock.uptimeMillis()-beginTime;
                    // If both loads took 300 ms, the thread sleeps 700 ms more; if they took 1000
                    // ms or longer, there is no sleep.
                    if(costTime < 1*1000){
                        try {
                            Thread.sleep(1000-costTime);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return tmp;
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                super.onProgressUpdate(values);
                RecyclerFragment.this.doneLoadLocal(values[0]);
            }

            @Override
            protected void onPostExecute(Object o) {
                // Set before doneLoadRemote so that any setEmptyText call made from it already
                // hides the spinner.
                mBackgroundFinished = true;
                RecyclerFragment.this.doneLoadRemote(o);
                mTask = null;

            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                mTask = null;
            }
        };
        if(mConfirmLoading) {
            mTask = loadTask;
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // Called after the task starts so that, while no rows exist, the empty container shows
            // the loading text with a spinner.
            setEmptyText("加载中...");
        }

        final FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        if (null != fab) {
            // Hidden without animation, then shown with animation 300 ms later; the show and hide
            // animations are installed after that first show.
            fab.hide(false);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    fab.show(true);
                    fab.setShowAnimation(AnimationUtils.loadAnimation(fab.getContext(), R.anim.show_from_bottom));
                    fab.setHideAnimation(AnimationUtils.loadAnimation(fab.getContext(), R.anim.hide_to_bottom));

                }
            }, 300);

            mRecycler.addOnScrollListener(new RecyclerView.OnScrollListener(){
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Scrolls of 6 pixels or less in either direction leave the button as it is; a
                    // larger scroll down hides it and a larger scroll up shows it.
                    if (Math.abs(dy) > 6) {
                        if (dy > 0) {
                            fab.hide(true);
                        } else
                            fab.show(true);
                    }

                }
            });

            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAdd(v);
                }
            });
        }

    }

    /**
     * Receives the clicked button; does nothing unless a subclass overrides it.
     */
    protected void onAdd(View v) {
    }

    @Override
    public void onDestroy() {

        // Cancels with interruption; the task's onCancelled then clears mTask.
        if (mTask != null) mTask.cancel(true);

        super.onDestroy();
    }

    protected Object doLoadLocal(){return null;}
    protected void doneLoadLocal(Object o){}
    protected Object doLoadRemote(Object[] params){return null;}
    /**
     * By default this clears the empty message once remote data arrives, because null text hides
     * the container.
     */
    protected void doneLoadRemote(Object o){setEmptyText(null);}

    protected int getItemViewType(int position){return 0;}
    protected RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){return null;}
    protected void onBindViewHolder(RecyclerView.ViewHolder holder, int position){}
    protected int getItemCount(){return 0;}
    /**
     * NO_ID (-1) is what load-more passes to doLoadMore unless subclasses override this.
     */
    protected long getItemId(int position){return RecyclerView.NO_ID;}


    /**
     * Does nothing before the view exists or after it is destroyed.
     */
    protected void setEmptyText(CharSequence empty){
        if (getView() == null) return;
        ViewGroup emptyGroup = (ViewGroup) getView().findViewById(R.id.desc_empty_container);
        emptyGroup.setVisibility(TextUtils.isEmpty(empty)?View.GONE:View.VISIBLE);

        // Any rows present hide the container whatever the text; for example, setEmptyText("none")
        // with 3 rows shows nothing.
        if(getItemCount()>0)
            emptyGroup.setVisibility(View.GONE);

        if(!TextUtils.isEmpty(empty)){

            TextView emptyText = (TextView) emptyGroup.findViewById(android.R.id.empty);
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(empty);
            emptyText.setVisibility(TextUtils.isEmpty(empty)?View.GONE:View.VISIBLE);

            // While the initial load is still running, the spinner accompanies the text;
            // afterwards it becomes INVISIBLE and keeps its space in the layout.
            if(mBackgroundFinished){
                emptyGroup.findViewById(android.R.id.progress).setVisibility(View.INVISIBLE);

            }else{
                emptyGroup.findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Consumes the home item without acting on it.
        if (item.getItemId() == android.R.id.home) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
