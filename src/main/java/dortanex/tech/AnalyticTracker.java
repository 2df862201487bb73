/*
 * Each callback takes the request's payload; the two failure callbacks also take the AdException
 * that describes what failed.
 */
package dortanex.tech;

/**
 * Receives an adapter's analytics events.
 */
public interface AnalyticTracker {
    void onTrackLoadStart(AnalyticPayload payload);

    void onTrackAdLoadFailed(AnalyticPayload payload, AdException error);

    void onTrackAdLoaded(AnalyticPayload payload);

    void onTrackAdShowFailed(AnalyticPayload payload, AdException error);

    void onTrackAdShown(AnalyticPayload payload);

    void onTrackAdClicked(AnalyticPayload payload);
}
