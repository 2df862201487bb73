/*
 * Exposes the ad response and load reporting to JavaScript running in the creative's WebView.
 * Getters give the page its markup and banner size from the renderer's AdResponse. Playback
 * reports go to the ActivityAdListener attached to the renderer when there is one. Load success
 * goes to the CreativeLoadListener, and so do errors when no activity listener is attached.
 */
package dortanex.tech.dsp.presentation.ads;

import android.webkit.JavascriptInterface;

import dortanex.tech.dsp.presentation.activities.ActivityAdListener;

public final class JsBridge {
    final CreativeLoadListener listener;
    final WebViewAdRenderer adContainer;


    public JsBridge(WebViewAdRenderer adContainer, CreativeLoadListener listener) {
        this.adContainer = adContainer;
        this.listener = listener;
    }

    /**
     * Methods marked JavascriptInterface can be called from page script, and WebView runs them on
     * a background thread rather than the UI thread.
     */
    @JavascriptInterface
    public String getAdMarkup() {
        final String adMarkup = adContainer.adResponse.getMarkup();
        // Null markup is returned as an empty string, so script never receives null here.
        return adMarkup == null ? "" : adMarkup;
    }

    @JavascriptInterface
    public int getBannerHeight() {
        return adContainer.adResponse.getHeight();
    }

    @JavascriptInterface
    public int getBannerWidth() {
        return adContainer.adResponse.getWidth();
    }


    @JavascriptInterface
    public void reportComplete() {
        if (WebViewAdRenderer.adListenerOf(adContainer) != null) {
            ((ActivityAdListener) WebViewAdRenderer.adListenerOf(adContainer)).reportComplete();
        }
    }


    @JavascriptInterface
    public void reportError(String message) {
        // With an activity listener attached, the error goes to it and the load listener is not
        // told; without one, the error is reported against the response's id.
        if (WebViewAdRenderer.adListenerOf(adContainer) != null) {
            ((ActivityAdListener) WebViewAdRenderer.adListenerOf(adContainer)).reportError(message);
        } else {
            listener.onError(adContainer.adResponse.getId(), new Exception(message));
        }
    }


    @JavascriptInterface
    public void reportLoad() {
        listener.onCreativeLoaded(adContainer);
    }


    @JavascriptInterface
    public void reportProgress(float position, float duration) {
        if (WebViewAdRenderer.adListenerOf(adContainer) != null) {
            ((ActivityAdListener) WebViewAdRenderer.adListenerOf(adContainer)).reportProgress(position, duration);
        }
    }


    @JavascriptInterface
    public void reportVideoStarted() {
        if (WebViewAdRenderer.adListenerOf(adContainer) != null) {
            ((ActivityAdListener) WebViewAdRenderer.adListenerOf(adContainer)).reportVideoStarted();
        }
    }
}
