package dortanex.tech.dsp.presentation.activities;

import dortanex.tech.dsp.AdResponse;

/**
 * A page of the ad screen came into view: the ad id and the shown AdResponse. Both are fixed at
 * construction.
 */
public final class AdViewEvent {

    public final String adId;
    public final AdResponse adResponse;

    /**
     * Posted for each page shown, so one ad can post several of these events.
     */
    public AdViewEvent(String adId, AdResponse adResponse) {
        this.adId = adId;
        this.adResponse = adResponse;
    }
}
