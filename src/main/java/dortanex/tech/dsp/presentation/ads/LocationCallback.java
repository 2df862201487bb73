/*
 * Adapter that casts the result to a Location and passes it straight to the wrapped callback, then
 * logs success.
 */
package dortanex.tech.dsp.presentation.ads;

import android.location.Location;
import android.util.Log;

import dortanex.tech.dsp.AdCallback;

public final class LocationCallback extends AdCallback {
    final BaseAd ad;
    final AdCallback callback;

    public LocationCallback(BaseAd ad, AdCallback callback) {
        this.ad = ad;
        this.callback = callback;
    }

    @Override
    public void onResult(Object args) {
        // A result that is not a Location throws ClassCastException before the callback runs,
        // while null is passed on unchanged.
        onLocation((Location) args);
    }

    public void onLocation(Location loc) {
        callback.onResult(loc);
        Log.i("dortanex-dsp", "Location loaded successfully");
    }
}
