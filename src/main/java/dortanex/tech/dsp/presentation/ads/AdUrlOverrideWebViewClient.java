/*
 * Keeps navigation inside the ad WebView when both the creative markup and the target URL pass the
 * URL policy; otherwise the base client decides.
 */
package dortanex.tech.dsp.presentation.ads;

import android.webkit.WebView;

import dortanex.tech.dsp.AdWebViewClient;

public final class AdUrlOverrideWebViewClient extends AdWebViewClient {
    final WebViewAdRenderer renderer;

    public AdUrlOverrideWebViewClient(WebViewAdRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        String markup = renderer.adResponse.getMarkup();
        // Both checks must pass, and a null markup skips the policy checks and defers to the base
        // class.
        if (markup != null && NetworkInterceptors.UrlPolicy.isAllowedUrl(markup)
                && NetworkInterceptors.UrlPolicy.isAllowedUrl(url)) {
            view.loadUrl(url);
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }
}
