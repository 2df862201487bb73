/*
 * Relays playback callbacks from the video bridge to the owning VideoAdActivity, moving each one
 * onto the UI thread with runOnUiThread. Completion goes to onPlaybackEnded, errors to
 * onVideoEnded with their message, start to onPlayerInit and progress to onProgress.
 */
package dortanex.tech.dsp.presentation.activities;

import dortanex.tech.dsp.presentation.ads.VideoJsBridge;

public final class ActivityAdListener implements VideoJsBridge {

    final VideoAdActivity activity;

    public ActivityAdListener(VideoAdActivity activity) {
        this.activity = activity;
    }

    @Override
    public void reportComplete() {
        activity.runOnUiThread(() -> activity.onPlaybackEnded());
    }

    @Override
    public void reportError(String message) {
        activity.runOnUiThread(() -> activity.onVideoEnded(message));
    }

    /**
     * The argument order flips: duration goes first as the max. For example, progress 2.5 and
     * duration 10 become onProgress(10000, 2500).
     */
    @Override
    public void reportProgress(float progress, float duration) {
        // seconds to milliseconds
        activity.runOnUiThread(() -> activity.onProgress((long) (duration * 1000), (long) (progress * 1000)));
    }

    @Override
    public void reportVideoStarted() {
        activity.runOnUiThread(activity::onPlayerInit);
    }
}
