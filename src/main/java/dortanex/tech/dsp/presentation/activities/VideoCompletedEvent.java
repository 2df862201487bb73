package dortanex.tech.dsp.presentation.activities;

/**
 * Posted when the last page's video has played to the end. Carries the ad id so listeners can
 * match their own ad.
 */
public final class VideoCompletedEvent {
    public final String adId;

    /**
     * Carries no position or result; the completion itself is the only fact reported.
     */
    public VideoCompletedEvent(String adId) {
        this.adId = adId;
    }
}
