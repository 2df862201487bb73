/*
 * Interstitial form of the waterfall. It hands each mediation adapter its interstitial load, show
 * and destroy calls, passing itself as the adapter listener, and relays adapter events to the app.
 * Each event handler logs, runs the base-class handling, then, if a callback is set, casts it to
 * InterstitialListener and forwards the event with a fresh payload. onAdShown runs the base
 * handling before logging rather than after.
 */
package dortanex.tech.core.mediation;

import android.app.Activity;
import android.util.Log;

import dortanex.tech.AdException;
import dortanex.tech.AdapterParameters;
import dortanex.tech.InterstitialAdapterListener;
import dortanex.tech.MediationAdapter;
import dortanex.tech.MediationInfo;
import dortanex.tech.core.InterstitialListener;
import dortanex.tech.utils.SdkUtils;

public final class InterstitialWaterfall extends AbstractWaterfallAd implements InterstitialAdapterListener {
    public InterstitialWaterfall(String placementCode) {
        super(placementCode);
    }

    @Override
    public void markLoaded() {
        // When AdRequestCallback holds an InterstitialWaterfall, its markLoaded calls after each
        // request land here. So onInterstitialLoaded reaches the app even when the request failed.
        Log.i(getLogTag(), buildErrorMessage("onInterstitialLoaded", "onWaterfallLoaded"));

        super.markLoaded();
        // The callback is cast without a type check, so it must be an InterstitialListener
        // whenever it is non-null.
        if (this.callback != null) {
            ((InterstitialListener) this.callback).onInterstitialLoaded(this.createPayload());
        }
    }

    @Override
    public String getLogTag() {
        return "dortanex-waterfall-interstitial";
    }

    @Override
    public String getAdFormat() {
        return "interstitial";
    }

    @Override
    public void onAdClosed() {
        Log.i(getLogTag(), buildErrorMessage("onInterstitialAdClosed", "onAdClosed"));

        super.onAdClosed();
        if (this.callback != null) {
            ((InterstitialListener) this.callback).onInterstitialClosed(this.createPayload());
        }
    }

    @Override
    public void onAdShowFailed(AdException error) {
        error.setCaused("InterstitialWaterfall");

        String errorMessage = buildErrorMessage("onInterstitialShowFailed", "onAdShowFailed");
        Log.i(getLogTag(), errorMessage.concat(error.toJSONString()));

        super.onAdShowFailed(error);
        if (this.callback != null) {
            ((InterstitialListener) this.callback).onInterstitialShowFailed(this.createPayload(), error);
        }
    }

    @Override
    public void onAdShown(MediationInfo info) {
        super.onAdShown(info);

        Log.i(getLogTag(), buildErrorMessage("onInterstitialShown", "onAdShown"));
        if (this.callback != null) {
            ((InterstitialListener) this.callback).onInterstitialShown(this.createPayload());
        }
    }

    @Override
    public void showAdapter(Activity activity, MediationAdapter adapter) {
        AdapterParameters params = this.createAdapterParameters(adapter);
        adapter.showInterstitial(activity, params, this);
    }

    @Override
    public void startLoad(Activity activity, MediationAdapter adapter) {
        // The adapter gets this waterfall as its analytic tracker before loadInterstitial runs, so
        // the tracker is in place for the whole load.
        adapter.setAnalyticTracker(this);
        AdapterParameters params = this.createAdapterParameters(adapter);
        adapter.loadInterstitial(activity, params, this);
    }

    @Override
    public AdapterParameters createAdapterParameters(MediationAdapter adapter) {
        // Both show and load build their parameters here, pairing this waterfall with the
        // adapter's formatted class name.
        String adapterClassName = SdkUtils.getFormattedClassName(adapter.getClass());
        return new InterstitialAdapterParameters(this, adapterClassName);
    }

    @Override
    public void destroyAdapter(MediationAdapter adapter) {
        adapter.destroyInterstitial();
    }

    @Override
    public void resetAfterFailure(AdException error) {
        error.setCaused("InterstitialWaterfall");

        String errorMessage = buildErrorMessage("onInterstitialLoadFail", "onWaterfallLoadFailed");
        Log.i(getLogTag(), errorMessage.concat(error.toJSONString()));

        // Base-class handling finishes before the app hears onInterstitialLoadFail.
        super.resetAfterFailure(error);
        if (this.callback != null) {
            ((InterstitialListener) this.callback).onInterstitialLoadFail(this.createPayload(), error);
        }
    }
}
