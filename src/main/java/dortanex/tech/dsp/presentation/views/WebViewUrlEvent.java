/*
 * Immutable event that DortanexBannerView.handleWebViewUrl posts when a URL load reaches it,
 * carrying the banner's uuid and ad response.
 */
package dortanex.tech.dsp.presentation.views;

import dortanex.tech.dsp.AdResponse;

public final class WebViewUrlEvent {

    public final String uuid;
    public final AdResponse adResponse;

    public WebViewUrlEvent(String uuid, AdResponse adResponse) {
        this.uuid = uuid;
        this.adResponse = adResponse;
    }
}
