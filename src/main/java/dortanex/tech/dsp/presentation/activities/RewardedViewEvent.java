package dortanex.tech.dsp.presentation.activities;

import android.view.View;

import java.util.ArrayList;

import dortanex.tech.dsp.AdConfig;
import dortanex.tech.dsp.presentation.ads.WebViewAdRenderer;

/**
 * The rewarded ad's answer to its screen's creation: ad id, config, renderers and view. The renderer list is the caller's own
 * instance, not a copy.
 */
public final class RewardedViewEvent {
    public final String adId;
    public final AdConfig config;
    public final ArrayList<WebViewAdRenderer> ads;
    public final View view;

    /**
     * Adding or removing renderers after posting changes what listeners see. The view is passed on
     * as is.
     */
    public RewardedViewEvent(String adId, AdConfig config, ArrayList<WebViewAdRenderer> ads, View view) {
        this.adId = adId;
        this.config = config;
        this.ads = ads;
        this.view = view;
    }
}
