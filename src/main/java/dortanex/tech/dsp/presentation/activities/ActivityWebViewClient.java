/*
 * Sends both forms of shouldOverrideUrlLoading through one helper. The helper asks the
 * AdWebViewClient base class first, and only if the base would override the load does the owning
 * VideoAdActivity decide. Otherwise the WebView loads the URL itself.
 */
package dortanex.tech.dsp.presentation.activities;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import dortanex.tech.dsp.AdWebViewClient;

public final class ActivityWebViewClient extends AdWebViewClient {
    final VideoAdActivity activity;

    public ActivityWebViewClient(VideoAdActivity activity) {
        this.activity = activity;
    }

    private boolean handleUrlOverride(WebView view, String url) {
        if (super.shouldOverrideUrlLoading(view, url)) {
            return this.activity.shouldOverrideUrlLoading(view, url);
        }

        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView wv, WebResourceRequest request) {
        // Newer callback form; the request's Uri becomes a string so both forms share one path.
        return handleUrlOverride(wv, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView wv, String url) {
        return (handleUrlOverride(wv, url));
    }
}
