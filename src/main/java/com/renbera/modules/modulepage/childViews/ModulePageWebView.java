package com.renbera.modules.modulepage.childViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * One page of a campaign or poll: a web view that starts loading its page URL when created and
 * keeps following links inside itself.
 */
public class ModulePageWebView extends WebView {

    @SuppressLint("SetJavaScriptEnabled")
    public ModulePageWebView(Context context, String pageUrl) {
        super(context);

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        // A plain WebViewClient keeps link taps loading inside this view instead of handing them
        // to a browser app.
        setWebViewClient(new WebViewClient());
        loadUrl(pageUrl);
    }
}
