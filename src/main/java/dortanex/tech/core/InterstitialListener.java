/*
 * Callbacks the app receives about interstitial ads: load and show results, with an AdException on
 * each failure, plus the close.
 */
package dortanex.tech.core;

import dortanex.tech.AdException;

public interface InterstitialListener extends MediationListener {
    void onInterstitialLoaded(AdPayload payload);

    void onInterstitialLoadFail(AdPayload payload, AdException error);

    void onInterstitialShown(AdPayload payload);

    void onInterstitialShowFailed(AdPayload payload, AdException error);

    void onInterstitialClosed(AdPayload payload);
}
