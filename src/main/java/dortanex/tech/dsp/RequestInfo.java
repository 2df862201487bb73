/*
 * Holds the IDs taken from one ad response: its two request IDs, kept as given, and a mediation
 * JSON object. Each getter reads one named key from that object when it is called. Nothing is
 * copied out of the JSON up front, so each getter reads the object anew.
 */
package dortanex.tech.dsp;

import org.json.JSONObject;

/**
 * The IDs an ad response hands to the rest of the waterfall: its own request IDs and the other
 * networks' app, unit and placement IDs.
 */
public final class RequestInfo {
    private final String requestID;
    private final String drumRequestID;
    private final JSONObject mediation;

    private RequestInfo(String requestID, String drumRequestID, JSONObject mediation) {
        this.requestID = requestID;
        this.drumRequestID = drumRequestID;
        this.mediation = mediation;
    }

    /**
     * The response's getId becomes the request ID, and its getRequestId becomes the drum request
     * ID.
     */
    public static RequestInfo fromAdResponse(AdResponse adResponse) {
        return new RequestInfo(adResponse.getId(), adResponse.getRequestId(), adResponse.getMediation());
    }

    /**
     * isNull is true both for a missing key and for JSON null, so both return null. Without this
     * check, optString would hand back the text "null" for a JSON null. Any other value comes back
     * as its string form.
     */
    private String id(String key) {
        return mediation.isNull(key) ? null : mediation.optString(key, null);
    }

    public String getRequestID() {
        return requestID;
    }

    public String getDrumRequestID() {
        return drumRequestID;
    }

    public String getIronSourceAppID() {
        return id("ironSourceAppID");
    }

    public String getIronSourceInterstitialPlacementID() {
        return id("ironSourceInterstitialPlacementID");
    }

    public String getIronSourceRewardedPlacementID() {
        return id("ironSourceRewardedPlacementID");
    }

    public String getYandexInterstitialUnitID() {
        return id("yandexInterstitialUnitID");
    }

    public String getYandexRewardedUnitID() {
        return id("yandexRewardedUnitID");
    }

    public String getMintegralAppID() {
        return id("mintegralAppID");
    }

    public String getMintegralApiKey() {
        return id("mintegralApiKey");
    }

    public String getMintegralInterstitialPlacementID() {
        return id("mintegralInterstitialPlacementID");
    }

    public String getMintegralInterstitialUnitID() {
        return id("mintegralInterstitialUnitID");
    }

    public String getMintegralRewardedPlacementID() {
        return id("mintegralRewardedPlacementID");
    }

    public String getMintegralRewardedUnitID() {
        return id("mintegralRewardedUnitID");
    }

    public String getAppnextInterstitialUnitID() {
        return id("appnextInterstitialUnitID");
    }

    public String getAppnextRewardedUnitID() {
        return id("appnextRewardedUnitID");
    }
}
