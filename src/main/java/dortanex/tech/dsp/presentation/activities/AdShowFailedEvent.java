package dortanex.tech.dsp.presentation.activities;

import dortanex.tech.dsp.AdResponse;

/**
 * The ad screen failed to show an ad: the ad id, the error message and the AdResponse. All are fixed.
 */
public final class AdShowFailedEvent {
    public final String adId;
    public final String errorMessage;
    public final AdResponse adResponse;

    /**
     * The message is a plain string, so the exception itself does not travel with the event.
     */
    public AdShowFailedEvent(String adId, String errorMessage, AdResponse adResponse) {
        this.adId = adId;
        this.errorMessage = errorMessage;
        this.adResponse = adResponse;
    }
}
