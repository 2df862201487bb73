/*
 * Times an ad page for an AdPagerActivity: each tick passes the full duration and the time left to
 * the host's countdown display, and finishing switches the host to its action.
 */
package dortanex.tech.dsp.presentation.activities;

import dortanex.tech.dsp.AdCountdownTimer;

public final class ViewCountdownTimer extends AdCountdownTimer {

    final AdPagerActivity host;
    final long durationMs;

    public ViewCountdownTimer(AdPagerActivity host, long millisInFuture, int countDownInterval, long durationMs) {
        super(millisInFuture, countDownInterval);
        this.host = host;
        this.durationMs = durationMs;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Ticks during page 0 are dropped, though the timer keeps running.
        if (host.getCurrentPage() != 0) {
            host.showCountdown(durationMs, millisUntilFinished);
        }
    }

    @Override
    public void onCountdownFinished() {
        host.showAction();
    }
}
