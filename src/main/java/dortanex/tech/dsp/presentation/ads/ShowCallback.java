/*
 * Callback that, when its result arrives, asks the ad to load the advertising ID for the stored
 * activity and passes along a UrlLoadCallback wrapping itself.
 */
package dortanex.tech.dsp.presentation.ads;

import android.app.Activity;

import dortanex.tech.dsp.AdCallback;

public final class ShowCallback extends AdCallback {
    final BaseAd ad;
    final Activity activity;

    public ShowCallback(BaseAd ad, Activity activity) {
        this.ad = ad;
        this.activity = activity;
    }

    @Override
    public void onResult(Object v) {
        onReady((Void) v);
    }

    public void onReady(Void args) {
        ad.loadIfa(activity, new UrlLoadCallback(this));
    }
}
