/*
 * Logs each interstitial event at info level under the shared core tag, naming the placement.
 * Failures append the error's JSON text.
 */
package dortanex.tech.core;

import android.util.Log;

import dortanex.tech.AdException;

/**
 * Used until the app sets its own listener: every event is only logged.
 */
public class DefaultInterstitialListener implements InterstitialListener {
    private static final String TAG = "dortanex-core";

    @Override
    public void onInterstitialLoaded(AdPayload payload) {
        Log.i(TAG, "onInterstitialLoaded " + payload.getPlacementName());
    }

    @Override
    public void onInterstitialLoadFail(AdPayload payload, AdException error) {
        // The error is rendered through toJSONString, so a null error throws here rather than
        // being logged.
        Log.i(TAG, "onInterstitialLoadFail " + payload.getPlacementName() + " " + error.toJSONString());
    }

    @Override
    public void onInterstitialShown(AdPayload payload) {
        Log.i(TAG, "onInterstitialShown " + payload.getPlacementName());
    }

    @Override
    public void onInterstitialShowFailed(AdPayload payload, AdException error) {
        Log.i(TAG, "onInterstitialShowFailed " + payload.getPlacementName() + " " + error.toJSONString());
    }

    @Override
    public void onInterstitialClosed(AdPayload payload) {
        Log.i(TAG, "onInterstitialClosed " + payload.getPlacementName());
    }
}
