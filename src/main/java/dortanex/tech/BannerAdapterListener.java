/*
 * Banner callbacks add an impression report, carrying the network's MediationInfo, to the common
 * ones.
 */
package dortanex.tech;

public interface BannerAdapterListener extends AdapterListener {
    void onImpression(MediationInfo mediationInfo);
}
