/*
 * Callbacks the app receives about banner ads: load and show outcomes, with an AdException on
 * failure, plus close and impression.
 */
package dortanex.tech.core;

import dortanex.tech.AdException;

public interface BannerListener extends MediationListener {
    void onBannerLoaded(AdPayload payload);

    void onBannerLoadFailed(AdPayload payload, AdException error);

    void onBannerShown(AdPayload payload);

    void onBannerShowFailed(AdPayload payload, AdException error);

    void onBannerClosed(AdPayload payload);

    void onBannerImpression(AdPayload payload);
}
