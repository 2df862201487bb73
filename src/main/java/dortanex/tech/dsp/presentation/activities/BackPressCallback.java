package dortanex.tech.dsp.presentation.activities;

import androidx.activity.OnBackPressedCallback;

/**
 * Registered enabled in onCreate. Its empty handler consumes every back press, so back never
 * closes the ad.
 */
public final class BackPressCallback extends OnBackPressedCallback {
    final FullscreenAdActivity activity;

    public BackPressCallback(FullscreenAdActivity activity, boolean enabled) {
        super(enabled);
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {
        // Swallows back presses.
    }
}
