package com.norterix.tracmo.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page given in the "url" extra. CloudClient2 also passes "class" (the calling activity)
 * and "channel" for its authorization flow: when the page redirects to the app's scheme, the
 * calling activity is brought back with that address (it goes on in its onNewIntent).
 */
public class WebActivity extends LocaleBaseActivity {

    private static final String REDIRECT_SCHEME = "tracmo";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return returnToCaller(request.getUrl());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return returnToCaller(Uri.parse(url));
            }
        });
        setContentView(webView);
        String url = getIntent().getStringExtra("url");
        if (url != null) {
            webView.loadUrl(url);
        } else {
            finish();
        }
    }

    /** A redirect to the app's scheme ends the page: the caller gets it through onNewIntent. */
    private boolean returnToCaller(Uri uri) {
        String caller = getIntent().getStringExtra("class");
        if (!REDIRECT_SCHEME.equals(uri.getScheme()) || caller == null) {
            return false;
        }
        Intent back = new Intent();
        back.setClassName(this, caller);
        back.setData(uri);
        back.putExtra("extra", getIntent().getStringExtra("channel"));
        back.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(back);
        finish();
        return true;
    }
}
