package dortanex.tech.dsp.domain.usecases;

import android.app.Activity;

import dortanex.tech.dsp.presentation.ads.Providers;
import dortanex.tech.dsp.unfiled.AdCallback;

/**
 * Inflates the ad's layout on the activity's UI thread and hands the view on.
 */
public final class ActivityRequestUseCase {
    public void launch(Activity activity, int layoutId, AdCallback callback, Providers.LayoutProvider provider) {
        activity.runOnUiThread(() -> {
            try {
                callback.onSuccess(provider.inflate(activity, layoutId));
            } catch (RuntimeException e) {
                callback.onFailure(e);
            }
        });
    }
}
