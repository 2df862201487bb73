/*
 * Adapter that stores a loaded advertising ID on the ad and then passes the same string on to the
 * wrapped callback.
 */
package dortanex.tech.dsp.presentation.ads;

import android.util.Log;

import dortanex.tech.dsp.AdCallback;

public final class IfaCallback extends AdCallback {
    final BaseAd ad;
    final AdCallback callback;

    public IfaCallback(BaseAd ad, AdCallback callback) {
        this.ad = ad;
        this.callback = callback;
    }

    @Override
    public void onResult(Object input) {
        // A result that is not a String throws ClassCastException, while null passes through and
        // is stored on the ad.
        onIfaLoaded((String) input);
    }

    public void onIfaLoaded(String ifa) {
        ad.setIfa(ifa);
        Log.i("dortanex-dsp", "Ifa loaded successfully");
        callback.onResult(ifa);
    }
}
