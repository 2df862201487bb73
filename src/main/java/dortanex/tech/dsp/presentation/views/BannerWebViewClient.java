/*
 * WebView client for the banner. A URL load is handed to the banner view only when the parent
 * AdWebViewClient's string-based check returns true; otherwise this returns false and the WebView
 * loads the URL itself.
 */
package dortanex.tech.dsp.presentation.views;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import dortanex.tech.dsp.AdWebViewClient;

public final class BannerWebViewClient extends AdWebViewClient {

    final DortanexBannerView bannerView;

    public BannerWebViewClient(final DortanexBannerView view) {
        super();
        this.bannerView = view;
    }

    private boolean interceptUrl(WebView view, String url) {
        if (super.shouldOverrideUrlLoading(view, url)) {
            // The banner's answer becomes the override decision, so the WebView skips loading only
            // if handleWebViewUrl returns true.
            return bannerView.handleWebViewUrl(view, url);
        }
        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
        // The request form converts its Uri to a string so both overloads follow the same path.
        return interceptUrl(view, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        return interceptUrl(view, url);
    }
}
