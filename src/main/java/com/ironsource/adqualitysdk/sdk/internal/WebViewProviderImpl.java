/*
 * Fills the WebViewProvider hook by handing each WebView straight to WebViewHelper.resolveState
 * and returning its result unchanged.
 */
package com.ironsource.adqualitysdk.sdk.internal;

import android.webkit.WebView;

final class WebViewProviderImpl extends WebViewProvider {

    @Override
    final Object resolveState(WebView webView) {
        return WebViewHelper.resolveState(webView);
    }
}
