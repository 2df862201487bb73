/*
 * Carries the id of a closed ad; RewardedAdActivity.finishAd posts it on the EventBus.
 */
package dortanex.tech.dsp.presentation.activities;

public final class AdClosedEvent {

    public final String adId;

    public AdClosedEvent(String adId) {
        this.adId = adId;
    }
}
