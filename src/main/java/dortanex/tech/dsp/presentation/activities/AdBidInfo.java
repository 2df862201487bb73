package dortanex.tech.dsp.presentation.activities;

import dortanex.tech.dsp.AdResponse;

/**
 * Pairs an ad id with its AdResponse size. Both are fixed at construction.
 */
public final class AdBidInfo {

    public final String adId;
    public final AdResponse adSize;

    public AdBidInfo(String adId, AdResponse adSize) {
        this.adId = adId;
        this.adSize = adSize;
    }
}
