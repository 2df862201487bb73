package dortanex.tech.dsp.domain.usecases;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import dortanex.tech.dsp.AdCallback;
import dortanex.tech.dsp.presentation.ads.Providers;

/**
 * Inflates the ad's layout on the main thread and hands the view on. It is posted, never run at
 * once, so it follows what the caller posted before it: the reset that loadAd's destroyAd posts
 * runs before this load's answer can arrive.
 */
public final class ActivityRequestUseCase {
    public void launch(Activity activity, int layoutId, AdCallback callback, Providers.LayoutProvider provider) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                // Inflation and the callback both run on the main thread, where views must be
                // created and touched.
                callback.onSuccess(provider.inflate(activity, layoutId));
            } catch (RuntimeException e) {
                // A failed inflate reaches the caller as onFailure instead of crashing the main
                // looper.
                callback.onFailure(e);
            }
        });
    }
}
