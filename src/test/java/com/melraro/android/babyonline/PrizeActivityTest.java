/*
 * Drives PrizeActivity under Robolectric against the Backend rule, which provides a test server
 * and local database rows. The first test seeds flowers on the server for two baby indexes. It
 * checks that the list shows only the requested baby's entries, newest first, and that the toolbar
 * menu is empty. The second test removes the server address preference. It checks that a stored
 * row is shown at once and that no uncaught exception reaches the default handler. The third test
 * starts without a baby extra. It checks that prizes of babies that have a baby row can be
 * regrouped by baby and by category through the menu.
 */
package com.melraro.android.babyonline;

import static com.melraro.android.testing.Backend.row;
import static com.melraro.android.testing.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.melraro.android.lnas.babyonline.R;
import com.melraro.android.testing.Backend;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class PrizeActivityTest {

    /**
     * JUnit requires rule fields to be public. The rule gives each test a running server, reached
     * through backend.server.
     */
    @Rule
    public Backend backend = new Backend();

    /**
     * Casts the child found by id to TextView. A missing id gives a NullPointerException, which
     * fails the calling test.
     */
    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    @Test
    public void listsOneBabysFlowersFromTheServerNewestFirst() throws Exception {
        backend.server.addFlower(7, "讲礼貌", "2026-12-01");
        backend.server.addFlower(7, "爱劳动", "2026-12-15");
        // This flower belongs to index 8, so the count of 2 awaited below proves the list is
        // filtered by the baby extra of 7.
        backend.server.addFlower(8, "不是这个宝贝的", "2026-12-16");
        Intent intent = new Intent(Backend.context(), PrizeActivity.class).putExtra("extra-baby-idx", 7);
        PrizeActivity activity = Robolectric.buildActivity(PrizeActivity.class, intent).setup().get();
        final StickyListHeadersListView list = activity.findViewById(android.R.id.list);

        // The server fetch is asynchronous, so waitFor polls until the adapter exists and holds
        // exactly baby 7's two flowers. Reading earlier would see a null adapter or stale data.
        waitFor(() -> list.getWrappedList().getAdapter() != null && list.getWrappedList().getAdapter().getCount() == 2);
        ListAdapter adapter = list.getWrappedList().getAdapter();
        // Position 0 holds the later of the two dates, which shows newest-first order.
        View first = adapter.getView(0, null, list.getWrappedList());
        assertEquals("爱劳动", text(first, android.R.id.text1));
        assertEquals("2026-12-15", text(first, R.id.prize_date));
        // In this single-baby mode the toolbar has no menu items. The all-babies test, by
        // contrast, clicks sort items.
        assertEquals(0, ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().size());
    }

    @Test
    public void withoutAServerAddressItListsTheStoredFlowersAndKeepsRunning() throws Exception {
        // A CopyOnWriteArrayList is used because the handler may run on a background thread while
        // the test thread reads the list.
        final List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // The previous handler is saved so the finally block can restore it and later tests keep
        // normal crash handling.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // commit writes synchronously, so the address is gone before the activity reads
            // preferences in setup.
            PreferenceManager.getDefaultSharedPreferences(Backend.context()).edit().remove("key-nodejs-url").commit();
            // This local prize row must appear even though no server can be reached.
            row("prize", "my_index", 1, "baby_index", 7, "prizetime", "2026-12-01", "prizename", "讲礼貌");
            Intent intent = new Intent(Backend.context(), PrizeActivity.class).putExtra("extra-baby-idx", 7);
            PrizeActivity activity = Robolectric.buildActivity(PrizeActivity.class, intent).setup().get();
            StickyListHeadersListView list = activity.findViewById(android.R.id.list);
            // The count is read without waitFor, so stored rows must be in the adapter by the end
            // of setup.
            assertEquals(1, list.getWrappedList().getAdapter().getCount());
            Thread.sleep(500); // the fetch gives up at once
            // Idling the main looper runs callbacks the failed fetch posted, so a crash in them
            // lands in crashes before the assertion.
            shadowOf(Looper.getMainLooper()).idle();
            // Comparing the list's text to "[]" puts any caught throwable into the failure
            // message.
            assertEquals("[]", crashes.toString());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void listsEveryBabysPrizesAndSortsThemByBaby() throws Exception {
        row("baby", "my_index", 7, "name", "小明");
        row("baby", "my_index", 8, "name", "小红");
        row("prize", "my_index", 1, "baby_index", 7, "prizetime", "2026-12-01", "prizename", "讲礼貌");
        row("prize", "my_index", 2, "baby_index", 8, "prizetime", "2026-12-02", "prizename", "讲礼貌");
        row("prize", "my_index", 3, "baby_index", 7, "prizetime", "2026-12-03", "prizename", "爱劳动");
        // Index 9 has no baby row, so the expected count of 3 leaves this prize out.
        row("prize", "my_index", 4, "baby_index", 9, "prizetime", "2026-12-04", "prizename", "别的学校");
        // Without a baby extra the activity lists every baby's prizes.
        PrizeActivity activity = Robolectric.buildActivity(PrizeActivity.class).setup().get();
        StickyListHeadersListView list = activity.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 3);
        // Row 0 is baby 7's prize with my_index 3, the latest date of the three shown; text1 is
        // the baby name and text2 the prize name.
        View first = list.getAdapter().getView(0, null, list.getWrappedList());
        assertEquals("小明", text(first, android.R.id.text1));
        assertEquals("爱劳动", text(first, android.R.id.text2));

        // Sorting by name groups rows under one header per baby. The header's second text is the
        // group size, 2 for baby 7.
        shadowOf(activity).clickMenuItem(R.id.sort_by_name);
        StickyListHeadersAdapter adapter = list.getAdapter();
        View header = adapter.getHeaderView(0, null, list);
        assertEquals("小明", text(header, android.R.id.text1));
        assertEquals("2", text(header, android.R.id.text2));
        // Equal header ids for positions 0 and 1 mean both rows sit in the same sticky section.
        assertEquals(adapter.getHeaderId(0), adapter.getHeaderId(1));

        // Sorting by category groups rows by prize name. Position 1 falls in the group of the name
        // both babies received, so its count is 2.
        shadowOf(activity).clickMenuItem(R.id.sort_by_category);
        header = adapter.getHeaderView(1, null, list);
        assertEquals("讲礼貌", text(header, android.R.id.text1));
        assertEquals("2", text(header, android.R.id.text2));
    }
}
