/*
 * Wraps a CreativeLoadListener so that each callback is posted through runOnUiThread to the
 * activity's UI thread before it reaches the delegate. On load success or error, it first removes
 * the DortanexSDK JavaScript interface from the creative's WebView, so page script can no longer
 * reach it once loading has ended.
 */
package dortanex.tech.dsp.presentation.ads;

import android.app.Activity;

import dortanex.tech.dsp.RequestInfo;

public final class MainThreadCallback implements CreativeLoadListener {
    final Activity activity;
    final CreativeLoadListener delegate;
    final WebViewAdRenderer creative;

    public MainThreadCallback(WebViewAdRenderer creative, Activity activity, CreativeLoadListener delegate) {
        this.creative = creative;
        this.activity = activity;
        this.delegate = delegate;
    }

    @Override
    public void onError(String unitId, Throwable error) {
        activity.runOnUiThread(() -> {
            WebViewAdRenderer.webViewOf(creative).removeJavascriptInterface("DortanexSDK");
            delegate.onError(unitId, error);
        });
    }

    @Override
    public void onCreativeLoaded(WebViewAdRenderer creative) {
        activity.runOnUiThread(() -> {
            // The interface is removed from the renderer this wrapper was built with, while the
            // delegate receives the renderer that was passed in.
            WebViewAdRenderer.webViewOf(this.creative).removeJavascriptInterface("DortanexSDK");
            delegate.onCreativeLoaded(creative);
        });
    }

    @Override
    public void onRequestInfo(RequestInfo info) {
        activity.runOnUiThread(() -> {
            delegate.onRequestInfo(info);
        });
    }

    @Override
    public void onLoadStart(String unitId) {
        activity.runOnUiThread(() -> {
            delegate.onLoadStart(unitId);
        });
    }
}
