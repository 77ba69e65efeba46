package com.norterix.tracmo.activity;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the page given in the "url" extra. CloudClient2 also passes "class" (the calling activity)
 * and "channel" for its authorization flow.
 */
public class WebActivity extends LocaleBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        String url = getIntent().getStringExtra("url");
        if (url != null) {
            webView.loadUrl(url);
        }
    }
}
