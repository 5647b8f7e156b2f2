/*
 * Robolectric tests of RecyclerFragment's load steps, through two subclasses. Listing records the
 * order of its local and remote results. Paging blocks its local load and each page on latches, so
 * the test can remove or stack the fragment at chosen points. The tests check that local comes
 * before remote and hides the loading text, that a page at the bottom starts even when the initial
 * load is skipped, and that leaving during each kind of load completes without an exception.
 */
package com.melraro.android;

import static com.melraro.android.testing.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melraro.android.lnas.babyonline.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class RecyclerFragmentTest {

    /** A list as a screen would make one: local items first, then the server's. */
    public static class Listing extends RecyclerFragment {
        final List<String> shown = new ArrayList<>();

        @Override protected Object doLoadLocal() { return "local"; }
        @Override protected void doneLoadLocal(Object o) { shown.add((String) o); }
        @Override protected Object doLoadRemote(Object[] params) { return "remote"; }
        /**
         * Calls the superclass after recording, so its end-of-load handling still runs; the first
         * test expects the loading text hidden after this.
         */
        @Override protected void doneLoadRemote(Object o) { shown.add((String) o); super.doneLoadRemote(o); }
    }

    /**
     * A list with an add button that pages at its bottom. Its items come with the server's load,
     * and its local load and each page wait until the test lets them go.
     */
    public static class Paging extends RecyclerFragment {
        /**
         * Synchronized because the loads add to it off the main thread while the test thread reads
         * it.
         */
        final List<String> done = Collections.synchronizedList(new ArrayList<>());
        final CountDownLatch local = new CountDownLatch(1);
        final CountDownLatch page = new CountDownLatch(1);
        /**
         * The item count given to the adapter: 0 until the remote load is shown, unless a test
         * presets it.
         */
        int count;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            return inflater.inflate(R.layout.recycler_activity, container, false);
        }

        /**
         * Always reports more, so reaching the bottom requests a page.
         */
        @Override protected boolean loadMoreAvailable() { return true; }
        @Override protected Object doLoadLocal() {
            // Loops so an interrupt cannot end the wait; only local.countDown() lets the local
            // load return.
            while (true) try { local.await(); return null; } catch (InterruptedException e) { /* until let go */ }
        }
        @Override protected Object doLoadRemote(Object[] params) { done.add("remote"); return null; }
        @Override protected void doneLoadRemote(Object o) {
            // Sets three items and notifies the adapter before recording shown, so shown means the
            // data change went through mRecycler.
            count = 3;
            mRecycler.getAdapter().notifyDataSetChanged();
            done.add("shown");
            super.doneLoadRemote(o);
        }
        @Override protected Object doLoadMore(long last, boolean initial) {
            done.add("page");
            // An interrupt while waiting is recorded as page stopped; the last scenario waits for
            // that after removing the fragment.
            try { page.await(); } catch (InterruptedException e) { done.add("page stopped"); }
            return null;
        }
        @Override protected int getItemCount() { return count; }
        @Override protected RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {};
        }
    }

    /**
     * Adds the fragment to a fresh activity's content and commits synchronously, so its view
     * exists on return.
     */
    private static AppCompatActivity show(Fragment fragment) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return activity;
    }

    private static void remove(AppCompatActivity activity, Fragment fragment) {
        // Synchronous removal, so the fragment's view is already torn down when the next line
        // runs.
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
    }

    @Test
    public void showsTheLocalLoadThenTheRemoteOneAndHidesTheLoadingText() {
        final Listing listing = new Listing();
        AppCompatActivity activity = show(listing);
        View empty = activity.findViewById(R.id.desc_empty_container);
        assertEquals(View.VISIBLE, empty.getVisibility());
        // Until a load completes, the empty container shows the loading text.
        assertEquals("加载中...", ((TextView) empty.findViewById(android.R.id.empty)).getText().toString());

        waitFor(() -> listing.shown.size() == 2);
        // The local result must be shown before the remote one.
        assertEquals("[local, remote]", listing.shown.toString());
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void pagesAtTheBottomAlsoWhenTheInitialLoadIsSkipped() {
        final Paging paging = new Paging();
        // The initial load is skipped while three items are preset, yet a page at the bottom must
        // still be requested.
        paging.mConfirmLoading = false;
        paging.count = 3;
        show(paging);
        waitFor(() -> paging.done.contains("page"));
        // Releases the page so its thread does not stay blocked after the test.
        paging.page.countDown();
    }

    @Test
    public void leavingWhileTheListLoadsClosesItQuietly() throws Exception {
        // Left at once, while the local load runs and before the add button's animations are set.
        final Paging left = new Paging();
        AppCompatActivity activity = show(left);
        // Removed before its local load is released, so every later step runs after the view is
        // gone.
        remove(activity, left);
        left.local.countDown();
        waitFor(() -> left.done.contains("remote"));
        // Advances the clock and drains the main looper, so delayed callbacks from the removed
        // fragment run here; the test fails if one throws.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        shadowOf(Looper.getMainLooper()).idle();

        // Put on the back stack while the load runs: its result comes after the view is gone.
        final Paging stacked = new Paging();
        activity = show(stacked);
        // replace with addToBackStack keeps the fragment but destroys its view, and
        // executePendingTransactions applies that before the load is released.
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new Fragment())
                .addToBackStack(null).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        stacked.local.countDown();
        // Reaching shown means doneLoadRemote ran against a fragment without a view and got past
        // notifyDataSetChanged.
        waitFor(() -> stacked.done.contains("shown"));

        // Closed while a page loads at the bottom.
        final Paging paging = new Paging();
        activity = show(paging);
        paging.local.countDown();
        waitFor(() -> paging.done.contains("page"));
        remove(activity, paging);
        // Removal is expected to interrupt the blocked page, which records page stopped.
        waitFor(() -> paging.done.contains("page stopped"));
        Thread.sleep(200); // then the stopped page's callback runs
        // Runs that callback on the main looper after the fragment is gone.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
