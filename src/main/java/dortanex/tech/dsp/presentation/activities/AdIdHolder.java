package dortanex.tech.dsp.presentation.activities;

/**
 * Immutable carrier of one ad id.
 */
public final class AdIdHolder {
    public final String adId;

    public AdIdHolder(String adId) {
        this.adId = adId;
    }
}
