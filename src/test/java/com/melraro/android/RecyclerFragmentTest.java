package com.melraro.android;

import static com.melraro.android.testing.Backend.waitFor;
import static org.junit.Assert.assertEquals;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.melraro.android.lnas.babyonline.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecyclerFragmentTest {

    /** A list as a screen would make one: local items first, then the server's. */
    public static class Listing extends RecyclerFragment {
        final List<String> shown = new ArrayList<>();

        @Override protected Object doLoadLocal() { return "local"; }
        @Override protected void doneLoadLocal(Object o) { shown.add((String) o); }
        @Override protected Object doLoadRemote(Object[] params) { return "remote"; }
        @Override protected void doneLoadRemote(Object o) { shown.add((String) o); super.doneLoadRemote(o); }
    }

    @Test
    public void showsTheLocalLoadThenTheRemoteOneAndHidesTheLoadingText() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        final Listing listing = new Listing();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, listing).commitNow();
        View empty = activity.findViewById(R.id.desc_empty_container);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("加载中...", ((android.widget.TextView) empty.findViewById(android.R.id.empty)).getText().toString());

        waitFor(() -> listing.shown.size() == 2);
        assertEquals("[local, remote]", listing.shown.toString());
        assertEquals(View.GONE, empty.getVisibility());
    }
}
