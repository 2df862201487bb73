package dortanex.tech.dsp.presentation.activities;

import dortanex.tech.dsp.AdResponse;

/**
 * Pairs an ad id and an error message with its AdResponse. All are fixed.
 */
public final class AdRequestInfo {
    public final String adId;
    public final String errorMessage;
    public final AdResponse adResponse;

    public AdRequestInfo(String adId, String errorMessage, AdResponse adResponse) {
        this.adId = adId;
        this.errorMessage = errorMessage;
        this.adResponse = adResponse;
    }
}
