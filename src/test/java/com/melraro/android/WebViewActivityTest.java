/*
 * Opens WebViewActivity with a title and a URL in its Intent extras. It checks that the title
 * becomes the activity's title and that the URL is the last one its WebView was asked to load.
 */
package com.melraro.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.melraro.android.testing.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void showsThePageUnderItsTitle() {
        // The extras are keyed by string literals, so changing the key strings WebViewActivity
        // reads breaks this test at run time, not at compile time.
        Intent intent = new Intent(Backend.context(), WebViewActivity.class)
                .putExtra("extra-title", "生日快乐").putExtra("extra-web-url", "http://127.0.0.1/cake");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("生日快乐", activity.getTitle().toString());
        assertEquals("http://127.0.0.1/cake", shadowOf(activity.getWebView()).getLastLoadedUrl());
    }
}
