/*
 * Adds WebViewFragment with a URL argument to a plain Activity, then calls its WebChromeClient's
 * progress callback directly. The test checks that the second child of the root, the progress
 * button, shrinks away only at full progress.
 */
package com.melraro.android.babyonline.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest {

    @Test
    public void loadsItsUrlAndShrinksTheProgressButtonWhenDone() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(WebViewFragment.EXTRA_WEB_URL, "http://127.0.0.1/page");
        fragment.setArguments(args);
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        // The fragment's root is a ViewGroup with the WebView at child 0 and the button at child
        // 1.
        ViewGroup root = (ViewGroup) fragment.getView();
        WebView web = (WebView) root.getChildAt(0);
        View button = root.getChildAt(1);
        assertEquals("http://127.0.0.1/page", shadowOf(web).getLastLoadedUrl());

        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        // Idling the main looper for a second lets any scale animation run to its end before the
        // scale is read.
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        // At 40 percent the button keeps its full horizontal scale.
        assertEquals(1f, button.getScaleX(), 0f);

        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        // At 100 percent the button's horizontal scale reaches zero.
        assertEquals(0f, button.getScaleX(), 0f);
    }
}
