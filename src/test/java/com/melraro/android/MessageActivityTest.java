/*
 * Robolectric tests of MessageActivity for school 3 against the server. The list shows a first
 * page of ten with the newest first, fetches older messages when scrolled to the end, and starts
 * SendSMSMessage from its floating button. When a message is already stored, only newer ones are
 * fetched.
 */
package com.melraro.android;

import static com.melraro.android.testing.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.melraro.android.lnas.babyonline.R;
import com.melraro.android.testing.Backend;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void listsTheNewestMessagesLoadsOlderOnesAndOpensSending() throws Exception {
        // Twelve server messages, numbered 1 to 12 in the order added; a first page of ten leaves
        // two for the next page.
        for (int i = 1; i <= 12; i++) {
            backend.server.addSms(3, "通知 " + i);
        }
        Intent intent = new Intent(Backend.context(), MessageActivity.class).putExtra("extra-school-idx", 3);
        Activity activity = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
        final RecyclerView list = activity.findViewById(R.id.recycler_view);

        // Waits for the first page of ten with at least one row laid out; message 12, the last
        // added, must be at position 0.
        waitFor(() -> list.getAdapter().getItemCount() == 10 && list.getChildCount() > 0);
        assertEquals("通知 12", ((TextView) list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(android.R.id.text1)).getText().toString());

        // Scrolled to the end (again while a load is still running): the two older ones are fetched.
        waitFor(() -> {
            // The scroll is repeated on each check, because an early scroll can land while the
            // first load is still running; the condition holds once both older messages are in.
            list.scrollBy(0, 100000);
            return list.getAdapter().getItemCount() == 12;
        });

        list.scrollBy(0, -100000); // back up: scrolling down hid the add button
        final View fab = activity.findViewById(R.id.fab);
        waitFor(fab::isShown);
        // SendSMSMessageTest shows that screen closes without a school, so seeing the started copy
        // not finishing means the button's intent carried one.
        fab.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SendSMSMessage.class.getName(), started.getComponent().getClassName());
        Activity sending = Robolectric.buildActivity(SendSMSMessage.class, started).setup().get();
        assertFalse(sending.isFinishing());
    }

    @Test
    public void withStoredMessagesOnlyNewerOnesAreFetched() throws Exception {
        // addSms returns the server index of the new message, and the local row reuses it so that
        // message counts as already stored.
        int old = backend.server.addSms(3, "旧的");
        Backend.row("school_message", "my_index", old, "content", "旧的");
        backend.server.addSms(3, "新的");
        Intent intent = new Intent(Backend.context(), MessageActivity.class).putExtra("extra-school-idx", 3);
        Activity activity = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
        final RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Two items are expected: the stored message and the newer one from the server, which must
        // be at position 1.
        waitFor(() -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(1) != null);
        assertEquals("新的", ((TextView) list.findViewHolderForAdapterPosition(1).itemView
                .findViewById(android.R.id.text1)).getText().toString());
    }
}
