package dortanex.tech.dsp.presentation.activities;

import dortanex.tech.dsp.AdResponse;

/**
 * Pairs an ad id and placement name with its AdResponse size. All are fixed.
 */
public final class AdRequestInfo {
    public final String adId;
    public final String placement;
    public final AdResponse adSize;

    public AdRequestInfo(String adId, String placement, AdResponse adSize) {
        this.adId = adId;
        this.placement = placement;
        this.adSize = adSize;
    }
}
