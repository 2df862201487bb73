/*
 * Immutable event bundling a uuid, an AdConfig and a View. DortanexBannerView declares a
 * subscriber for it.
 */
package dortanex.tech.dsp.presentation.views;

import android.view.View;

import dortanex.tech.dsp.AdConfig;

public final class SetViewEvent {
    public final String uuid;
    public final AdConfig adConfig;
    public final View view;

    public SetViewEvent(String uuid, AdConfig adConfig, View view) {
        this.uuid = uuid;
        this.adConfig = adConfig;
        this.view = view;
    }
}
