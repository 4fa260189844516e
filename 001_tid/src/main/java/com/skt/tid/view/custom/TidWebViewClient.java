/*
 * Intercepts navigation in the authentication web view and hands the URL to the view's custom tab
 * listener, or, when no listener is set, to an external ACTION_VIEW intent started from the view's
 * context. Both overloads return true for a URL they handle, so the web view itself does not load
 * it.
 */
package com.skt.tid.view.custom;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class TidWebViewClient extends WebViewClient {

    public final TidAuthWebView authWebView;

    public TidWebViewClient(TidAuthWebView authWebView) {
        super();
        this.authWebView = authWebView;

    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = String.valueOf(request != null ? request.getUrl() : null);

        // Newer overload: it takes the URL from the request's Uri, while the string overload below
        // covers older callers.
        if(authWebView.getCustomTabListener() == null) {
            authWebView.getMContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } else {
            CustomTabListener customTabListener = authWebView.getCustomTabListener();
            if ( customTabListener != null ) {
                customTabListener.openUrl( url );
            }
        }

        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if(url == null) {
            // A null URL returns false, which leaves the WebView to its own default handling.
            return false;
        }

        // Without a listener the URL goes to an external ACTION_VIEW intent.
        CustomTabListener customTabListener = authWebView.getCustomTabListener();
        if ( customTabListener != null ) {
            customTabListener.openUrl( url );
        } else {
            authWebView.getMContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }

        return true;
    }

}
