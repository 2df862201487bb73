/*
 * Load listener for web-view creatives that adds an error callback keyed by request ID and a
 * callback for each loaded renderer.
 */
package dortanex.tech.dsp.presentation.ads;

import dortanex.tech.dsp.RequestInfo;

public interface CreativeLoadListener extends AdLoadListener {

    @Override
    void onLoadStart(String requestID);

    void onError(String requestID, Throwable e);

    void onCreativeLoaded(WebViewAdRenderer webViewAdRenderer);

    @Override
    void onRequestInfo(RequestInfo requestInfo);
}
