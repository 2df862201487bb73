/*
 * Logs each rewarded event at info level under the shared core tag, naming the placement. The two
 * failure callbacks also append the error's JSON text.
 */
package dortanex.tech.core;

import android.util.Log;

import dortanex.tech.AdException;

/**
 * Used until the app sets its own listener: every event is only logged.
 */
public class DefaultRewardedListener implements RewardedListener {
    private static final String TAG = "dortanex-core";

    @Override
    public void onRewardedLoaded(AdPayload payload) {
        Log.i(TAG, "onRewardedLoaded " + payload.getPlacementName());
    }

    @Override
    public void onRewardedLoadFail(AdPayload payload, AdException error) {
        Log.i(TAG, "onRewardedLoadFail " + payload.getPlacementName() + " " + error.toJSONString());
    }

    @Override
    public void onRewardedShown(AdPayload payload) {
        Log.i(TAG, "onRewardedShown " + payload.getPlacementName());
    }

    @Override
    public void onRewardedShowFailed(AdPayload payload, AdException error) {
        Log.i(TAG, "onRewardedShowFailed " + payload.getPlacementName() + " " + error.toJSONString());
    }

    /**
     * Video start and completion are logged as separate events, so the log shows whether playback
     * reached its end.
     */
    @Override
    public void onRewardedVideoStarted(AdPayload payload) {
        Log.i(TAG, "onRewardedVideoStarted " + payload.getPlacementName());
    }

    @Override
    public void onRewardedVideoCompleted(AdPayload payload) {
        Log.i(TAG, "onRewardedVideoCompleted " + payload.getPlacementName());
    }

    @Override
    public void onRewardedClosed(AdPayload payload) {
        Log.i(TAG, "onRewardedClosed " + payload.getPlacementName());
    }

    @Override
    public void onUserRewarded(AdPayload payload) {
        // Like every other callback here, this one only logs; nothing in this class grants a
        // reward.
        Log.i(TAG, "onUserRewarded " + payload.getPlacementName());
    }
}
