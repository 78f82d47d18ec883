package com.prilelor.escort;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient for pages that carry NebulaBridge: navigation stays inside the app's assets, and
 * any other address is not loaded.
 */
public class AssetPagesWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return !url.startsWith("file:///android_asset/");
    }
}
