/*
 * Callbacks an adapter fires over an ad's life. Successes carry the serving network's
 * MediationInfo, and failures carry an AdException.
 */
package dortanex.tech;

public interface AdapterListener {
    void onAdLoaded(MediationInfo mediationInfo);

    void onAdLoadFailed(AdException error);

    void onAdShown(MediationInfo mediationInfo);

    void onAdShowFailed(AdException error);

    void onClicked(MediationInfo mediationInfo);

    void onAdClosed();
}
