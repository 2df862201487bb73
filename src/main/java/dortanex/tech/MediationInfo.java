/*
 * Immutable record of the ad unit, the revenue with its currency and precision, and the serving
 * network's name; every value is kept as a string.
 */
package dortanex.tech;

/**
 * What an adapter reports about the network that served the ad.
 */
public final class MediationInfo {
    private final String adUnitId;
    private final String revenue;
    private final String currency;
    private final String precision;
    private final String networkName;

    /**
     * Values are stored as given, and nulls are not checked.
     */
    public MediationInfo(String adUnitId, String revenue, String currency, String precision, String networkName) {
        this.adUnitId = adUnitId;
        this.revenue = revenue;
        this.currency = currency;
        this.precision = precision;
        this.networkName = networkName;
    }

    public String getNetworkName() {
        return networkName;
    }
}
