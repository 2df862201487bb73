/*
 * Immutable event carrying a banner's uuid and ad response, posted on the EventBus each time
 * DortanexBannerView attaches to a window.
 */
package dortanex.tech.dsp.presentation.views;

import dortanex.tech.dsp.AdResponse;

public final class BannerAttachedEvent {
    public final String uuid;
    public final AdResponse response;

    public BannerAttachedEvent(final String uuid, final AdResponse response) {
        this.uuid = uuid;
        this.response = response;
    }
}
