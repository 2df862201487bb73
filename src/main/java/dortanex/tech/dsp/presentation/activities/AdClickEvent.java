package dortanex.tech.dsp.presentation.activities;

import dortanex.tech.dsp.AdResponse;

/**
 * A click on the ad screen: the ad id and the clicked AdResponse. Both are fixed at construction.
 */
public final class AdClickEvent {
    public final String adId;
    public final AdResponse adResponse;

    /**
     * Both values are stored without checks, so a null passes through as is.
     */
    public AdClickEvent(String adId, AdResponse adResponse) {
        this.adId = adId;
        this.adResponse = adResponse;
    }
}
