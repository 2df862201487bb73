package dortanex.tech.adapters.dortanex;

import dortanex.tech.dsp.unfiled.AnalyticReporter;
import dortanex.tech.dsp.unfiled.ReporterPayload;
import dortanex.tech.unfiled.AnalyticPayload;
import dortanex.tech.unfiled.AnalyticTracker;

/**
 * Hands the DSP ad's analytics events to the waterfall's tracker, with failures mapped the same
 * way as the listener callbacks.
 */
class AnalyticListener implements AnalyticReporter {
    private final AnalyticTracker tracker;

    AnalyticListener(AnalyticTracker tracker) {
        this.tracker = tracker;
    }

    private static AnalyticPayload map(ReporterPayload payload) {
        return new AnalyticPayload(payload.requestID, payload.drumRequestID);
    }

    @Override
    public void onTrackLoadStart(ReporterPayload payload) {
        if (tracker != null) tracker.onTrackLoadStart(map(payload));
    }

    @Override
    public void onTrackAdLoadFailed(ReporterPayload payload, Throwable throwable) {
        if (tracker != null) tracker.onTrackAdLoadFailed(map(payload), DortanexAdapter.mapError(throwable, null));
    }

    @Override
    public void onTrackAdLoaded(ReporterPayload payload) {
        if (tracker != null) tracker.onTrackAdLoaded(map(payload));
    }

    @Override
    public void onTrackAdShowFailed(ReporterPayload payload, Throwable throwable) {
        if (tracker != null) tracker.onTrackAdShowFailed(map(payload), DortanexAdapter.mapError(throwable, null));
    }

    @Override
    public void onTrackAdShown(ReporterPayload payload) {
        if (tracker != null) tracker.onTrackAdShown(map(payload));
    }

    @Override
    public void onTrackAdClicked(ReporterPayload payload) {
        if (tracker != null) tracker.onTrackAdClicked(map(payload));
    }
}
