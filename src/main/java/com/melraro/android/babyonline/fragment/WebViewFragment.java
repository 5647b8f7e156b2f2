/*
 * Shows a web page named in the arguments in a full-size WebView, with a centered progress button
 * layered on top. onCreateView builds both views with JavaScript and zoom enabled.
 * onActivityCreated then loads the URL and installs the clients that drive the progress button and
 * report errors.
 */
package com.melraro.android.babyonline.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.f2prateek.progressbutton.ProgressButton;
import com.melraro.android.lnas.babyonline.R;

public class WebViewFragment extends Fragment {
    public static final String EXTRA_WEB_URL = "extra-web-url";

    private WebView mWebView;
    private ProgressButton mProgress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A FrameLayout stacks the progress button over the WebView, which is added first and so
        // sits underneath.
        FrameLayout layout = new FrameLayout(getActivity());

        mWebView = new WebView(getActivity());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setSupportZoom(true);
        layout.addView(mWebView);

        mProgress = new ProgressButton(getActivity());
        mProgress.setPinnedDrawable(getResources().getDrawable(R.drawable.progress_btn_pinned));
        mProgress.setUnpinnedDrawable(getResources().getDrawable(R.drawable.progress_btn_unpinned));
        // The maximum matches the 0 to 100 scale that WebChromeClient reports.
        mProgress.setMax(100);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );

        layoutParams.gravity = Gravity.CENTER;
        layout.addView(mProgress, layoutParams);
        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The URL comes only from the fragment arguments.
        String url = getArguments().getString(EXTRA_WEB_URL);
        mWebView.loadUrl(url);

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the button is filled and then shrunk to zero scale, which hides it while
                // it stays in the layout. Values below 100 only update the fill.
                if(newProgress == 100) {
                    mProgress.setProgress(100);
                    mProgress.animate()
                        .scaleY(0f)
                        .scaleX(0f)
                    ;
                } else {
                    mProgress.setProgress(newProgress);
                }
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // A load error only shows a toast containing the WebView's error description.
                Toast.makeText(getActivity(), String.format("加载失败(%s)", description), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
