package dortanex.tech.dsp.presentation.activities;

import dortanex.tech.dsp.AdResponse;

/**
 * Pairs an ad id with its AdResponse size. Both are fixed at construction.
 */
public final class AdRequestHolder {
    public final String adId;
    public final AdResponse adSize;

    public AdRequestHolder(String adId, AdResponse adSize) {
        this.adId = adId;
        this.adSize = adSize;
    }
}
