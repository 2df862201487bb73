package dortanex.tech.dsp.presentation.activities;

/**
 * Posted when the first page's player starts. Carries the ad id so listeners can match their own
 * ad.
 */
public final class VideoStartedEvent {
    public final String adId;

    /**
     * Carries no position; the start itself is the only fact reported.
     */
    public VideoStartedEvent(String adId) {
        this.adId = adId;
    }
}
