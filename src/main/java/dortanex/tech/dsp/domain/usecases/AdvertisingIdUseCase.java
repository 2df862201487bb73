package dortanex.tech.dsp.domain.usecases;

import android.app.Activity;
import android.util.Log;

import dortanex.tech.dsp.AdCallback;
import dortanex.tech.dsp.presentation.ads.Providers;

/**
 * Reads the advertising ID off the main thread. The callback always answers, with null when the
 * ID cannot be had.
 */
public final class AdvertisingIdUseCase {
    public void fetchAdvertisingId(Activity activity, AdCallback callback, Providers.IfaProvider provider) {
        new Thread(() -> {
            String ifa = null;
            try {
                // The application context is used, so the background thread does not hold the
                // activity.
                ifa = provider.getAdvertisingId(activity.getApplicationContext());
            } catch (Exception e) {
                // Any failure, such as the service being unavailable, ends in a null ID rather
                // than a thrown error.
                Log.i("dortanex-dsp", "Ifa not available: " + e);
            }
            // Runs on the background thread, so UI work in the callback must switch back to the
            // main thread.
            callback.onResult(ifa);
        }, "dortanex-ifa").start();
    }
}
