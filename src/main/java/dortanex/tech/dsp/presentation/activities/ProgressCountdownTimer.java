package dortanex.tech.dsp.presentation.activities;

import dortanex.tech.dsp.AdCountdownTimer;

public final class ProgressCountdownTimer extends AdCountdownTimer {

    final InterstitialAdActivity activity;
    final long durationMs;

    public ProgressCountdownTimer(InterstitialAdActivity activity, long millisInFuture, int countDownInterval, long durationMs) {
        super(millisInFuture, countDownInterval);
        this.activity = activity;
        this.durationMs = durationMs;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Views may only be touched on the UI thread, so the bar update is posted there.
        activity.runOnUiThread(() -> {
            int currentPage = activity.getCurrentPage();
            // Percentage of the page's time passed, so the bar fills up to the full bar that a
            // finished page keeps: 1500 ms left of 5000 gives 70. It is long division, so
            // durationMs must not be zero.
            int progress = (int) (100 - (millisUntilFinished * 100L) / durationMs);
            InterstitialAdActivity.getProgressBars(activity).get(currentPage).setProgress(progress);
        });
    }

    @Override
    public void onCountdownFinished() {
        activity.runOnUiThread(activity::nextPage);
    }
}
