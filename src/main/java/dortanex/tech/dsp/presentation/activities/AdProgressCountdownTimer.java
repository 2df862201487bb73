/*
 * Drives an AdPagerActivity's action progress from a countdown: each tick reports the share of
 * durationMs still left, and the end advances the host, then clears the progress.
 */
package dortanex.tech.dsp.presentation.activities;

import dortanex.tech.dsp.AdCountdownTimer;

public final class AdProgressCountdownTimer extends AdCountdownTimer {

    final AdPagerActivity host;
    final long durationMs;

    public AdProgressCountdownTimer(AdPagerActivity host, long millisInFuture, int countDownInterval, long durationMs) {
        super(millisInFuture, countDownInterval);
        this.host = host;
        this.durationMs = durationMs;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // The percentage still remaining, truncated by the cast, so 1500 ms left of 5000 gives 30.
        int actionProgress = (int) (((float) (millisUntilFinished * 100L)) / ((float) durationMs));
        host.setActionProgress(actionProgress);
    }

    @Override
    public void onCountdownFinished() {
        host.advanceOrFinish();
        host.setActionProgress(0);
    }
}
