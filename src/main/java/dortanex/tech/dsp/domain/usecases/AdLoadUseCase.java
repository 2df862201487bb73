package dortanex.tech.dsp.domain.usecases;

import android.app.Activity;
import android.location.Location;
import android.util.Log;

import dortanex.tech.dsp.AdCallback;
import dortanex.tech.dsp.presentation.ads.Providers;

/**
 * Reads the device's last known location for the ad request. Always answers, with null when
 * there is none.
 */
public final class AdLoadUseCase {
    public void load(Activity activity, AdCallback callback, Providers.LocationProvider provider) {
        Location location = null;
        try {
            location = provider.getLastKnownLocation(activity);
        } catch (SecurityException e) {
            // A missing location permission is not an error: the request goes on with a null
            // location.
            Log.i("dortanex-dsp", "Location not available: " + e.getMessage());
        }
        // Called synchronously on the caller's thread, after the lookup.
        callback.onResult(location);
    }
}
