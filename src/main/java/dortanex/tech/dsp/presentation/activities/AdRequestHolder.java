package dortanex.tech.dsp.presentation.activities;

import dortanex.tech.dsp.AdResponse;

/**
 * Pairs an ad id with its AdResponse. Both are fixed at construction.
 */
public final class AdRequestHolder {
    public final String adId;
    public final AdResponse adResponse;

    public AdRequestHolder(String adId, AdResponse adResponse) {
        this.adId = adId;
        this.adResponse = adResponse;
    }
}
