package dortanex.tech.core;

/**
 * What a listener callback is told about the ad: the placement it belongs to.
 */
public final class AdPayload {
    private final String placementName;

    /**
     * Listeners receive only the placement name, with no network or revenue details.
     */
    public AdPayload(String placementName) {
        this.placementName = placementName;
    }

    public String getPlacementName() {
        return placementName;
    }
}
