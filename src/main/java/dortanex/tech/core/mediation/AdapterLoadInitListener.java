/*
 * Bridges an adapter initialization started by loadFromAdapter back to the owning ad: success
 * starts loading with the captured activity and adapter, and failure goes to onAdLoadFailed, which
 * tries the next adapter or resets.
 */
package dortanex.tech.core.mediation;

import android.app.Activity;

import dortanex.tech.AdException;
import dortanex.tech.AdapterInitializationListener;
import dortanex.tech.MediationAdapter;

public final class AdapterLoadInitListener implements AdapterInitializationListener {
    final Activity activity;
    final MediationAdapter adapter;
    final AbstractWaterfallAd owner;

    public AdapterLoadInitListener(AbstractWaterfallAd owner, Activity activity, MediationAdapter adapter) {
        this.owner = owner;
        this.activity = activity;
        this.adapter = adapter;
    }

    public void onInitializationFailed(AdException error) {
        this.owner.onAdLoadFailed(error);
    }

    public void onInitializationFinished() {
        this.owner.startLoad(this.activity, this.adapter);
    }
}
