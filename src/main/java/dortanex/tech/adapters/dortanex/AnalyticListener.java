/*
 * Forwards the DSP ad's analytics callbacks to the waterfall's AnalyticTracker. Each
 * ReporterPayload goes through unchanged, since the tracker methods accept it as an
 * AnalyticPayload. Failure callbacks first turn the raw Throwable into an AdException. A null
 * tracker turns every callback into a no-op.
 */
package dortanex.tech.adapters.dortanex;

import dortanex.tech.AnalyticTracker;
import dortanex.tech.dsp.AnalyticReporter;
import dortanex.tech.dsp.ReporterPayload;

/**
 * Hands the DSP ad's analytics events to the waterfall's tracker, with failures mapped the same
 * way as the listener callbacks.
 */
class AnalyticListener implements AnalyticReporter {
    /**
     * May be null; every method checks it before forwarding.
     */
    private final AnalyticTracker tracker;

    AnalyticListener(AnalyticTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onTrackLoadStart(ReporterPayload payload) {
        if (tracker != null) tracker.onTrackLoadStart(payload);
    }

    @Override
    public void onTrackAdLoadFailed(ReporterPayload payload, Throwable throwable) {
        // The Throwable becomes an AdException through DortanexAdapter.mapError, called with null
        // as its second argument.
        if (tracker != null) tracker.onTrackAdLoadFailed(payload, DortanexAdapter.mapError(throwable, null));
    }

    @Override
    public void onTrackAdLoaded(ReporterPayload payload) {
        if (tracker != null) tracker.onTrackAdLoaded(payload);
    }

    @Override
    public void onTrackAdShowFailed(ReporterPayload payload, Throwable throwable) {
        // Show failures go through the same mapError call as load failures.
        if (tracker != null) tracker.onTrackAdShowFailed(payload, DortanexAdapter.mapError(throwable, null));
    }

    @Override
    public void onTrackAdShown(ReporterPayload payload) {
        if (tracker != null) tracker.onTrackAdShown(payload);
    }

    @Override
    public void onTrackAdClicked(ReporterPayload payload) {
        if (tracker != null) tracker.onTrackAdClicked(payload);
    }
}
