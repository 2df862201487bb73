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
        String st = renderer.adResponse.getMarkup();
        if (st != null && NetworkInterceptors.UrlPolicy.isAllowedUrl(renderer.adResponse.getMarkup())
                && NetworkInterceptors.UrlPolicy.isAllowedUrl(url)) {
            view.loadUrl(url);
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }
}
