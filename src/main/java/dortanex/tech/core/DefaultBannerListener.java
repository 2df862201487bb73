/*
 * Logs each banner event at info level under the shared core tag. The line names the placement
 * and, for failures, the error in its JSON form.
 */
package dortanex.tech.core;

import android.util.Log;

import dortanex.tech.AdException;

/**
 * Used until the app sets its own listener: every event is only logged.
 */
public class DefaultBannerListener implements BannerListener {
    private static final String TAG = "dortanex-core";

    @Override
    public void onBannerLoaded(AdPayload payload) {
        Log.i(TAG, "onBannerLoaded " + payload.getPlacementName());
    }

    @Override
    public void onBannerLoadFailed(AdPayload payload, AdException error) {
        // Both payload and error are dereferenced, so a null for either throws inside the callback
        // instead of logging.
        Log.i(TAG, "onBannerLoadFailed " + payload.getPlacementName() + " " + error.toJSONString());
    }

    @Override
    public void onBannerShown(AdPayload payload) {
        Log.i(TAG, "onBannerShown " + payload.getPlacementName());
    }

    @Override
    public void onBannerShowFailed(AdPayload payload, AdException error) {
        Log.i(TAG, "onBannerShowFailed " + payload.getPlacementName() + " " + error.toJSONString());
    }

    @Override
    public void onBannerClosed(AdPayload payload) {
        Log.i(TAG, "onBannerClosed " + payload.getPlacementName());
    }

    @Override
    public void onBannerImpression(AdPayload payload) {
        // An impression is logged apart from onBannerShown, so both appear when both are reported.
        Log.i(TAG, "onBannerImpression " + payload.getPlacementName());
    }
}
