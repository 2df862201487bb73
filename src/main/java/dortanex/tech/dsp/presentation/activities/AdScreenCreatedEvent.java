package dortanex.tech.dsp.presentation.activities;

/**
 * Posted by an ad screen once it is created, with the id of the ad it shows.
 */
public final class AdScreenCreatedEvent {
    public final String adId;

    public AdScreenCreatedEvent(String adId) {
        // The id is stored unchecked, and a null is kept as given.
        this.adId = adId;
    }
}
