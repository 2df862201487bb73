/*
 * Callbacks that report an ad's lifecycle, from load start to click. The two failure steps also
 * receive the cause.
 */
package dortanex.tech.dsp;

public interface AnalyticReporter {
    void onTrackLoadStart(ReporterPayload payload);

    void onTrackAdLoadFailed(ReporterPayload payload, Throwable throwable);

    void onTrackAdLoaded(ReporterPayload payload);

    void onTrackAdShowFailed(ReporterPayload payload, Throwable throwable);

    void onTrackAdShown(ReporterPayload payload);

    void onTrackAdClicked(ReporterPayload payload);
}
