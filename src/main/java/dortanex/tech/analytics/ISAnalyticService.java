package dortanex.tech.analytics;

import android.util.Log;

import dortanex.tech.MediationInfo;
import dortanex.tech.core.mediation.AdRequestCallback;

/**
 * View and click tracking of one waterfall placement. No tracking endpoint is configured, so the
 * state is kept and each tracked event is logged.
 */
public class ISAnalyticService {
    private static final String TAG = "dortanex-analytics";
    private String placementName;
    private String requestID;
    private MediationInfo mediationInfo;
    private AdRequestCallback requestCallback;

    public void setPlacementName(String placementName) {
        this.placementName = placementName;
    }

    public void setRequestID(String requestID) {
        this.requestID = requestID;
    }

    public void setMediationInfo(MediationInfo mediationInfo) {
        this.mediationInfo = mediationInfo;
    }

    /**
     * Kept for the request registration of the network's own analytics.
     */
    public void registerRequest(AdRequestCallback callback) {
        // The callback is only stored. Nothing here calls it, and reset drops it.
        this.requestCallback = callback;
        Log.i(TAG, "Registered request for " + placementName + " requestID=" + requestID);
    }

    public void trackView() {
        Log.i(TAG, "View " + placementName + " requestID=" + requestID + " network=" + networkName());
    }

    public void trackClick() {
        Log.i(TAG, "Click " + placementName + " requestID=" + requestID + " network=" + networkName());
    }

    /**
     * Clears the per-request state but keeps the placement name, which stays with the waterfall
     * across requests.
     */
    public void reset() {
        requestID = null;
        mediationInfo = null;
        requestCallback = null;
    }

    /**
     * Null until setMediationInfo is called and again after reset, so the logs then show
     * network=null.
     */
    private String networkName() {
        return mediationInfo == null ? null : mediationInfo.getNetworkName();
    }
}
