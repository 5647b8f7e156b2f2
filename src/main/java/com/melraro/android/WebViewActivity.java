/*
 * Makes one WebView the whole content view, with JavaScript on, titles the screen from
 * "extra-title" when it is given, and loads "extra-web-url"; getWebView hands that view to
 * subclasses.
 */
package com.melraro.android;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page of "extra-web-url" under the title "extra-title". Subclasses reach the WebView
 * once super.onCreate has returned.
 */
public class WebViewActivity extends AppCompatActivity {

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links inside this view instead of handing them to
        // another app.
        mWebView.setWebViewClient(new WebViewClient());
        setContentView(mWebView);
        String title = getIntent().getStringExtra("extra-title");
        if (title != null) {
            setTitle(title);
        }
        mWebView.loadUrl(getIntent().getStringExtra("extra-web-url"));
    }

    public WebView getWebView() {
        return mWebView;
    }
}
