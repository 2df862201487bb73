package dortanex.tech.dsp;

import org.json.JSONObject;

/**
 * The ad server's answer to one ad request. unitAdType is the unit's ad type (1 interstitial,
 * 2 banner, 3 rewarded); type is the creative kind, "banner" for an HTML page or "video" for the
 * player. markup is the creative (HTML, player markup, or a page URL). Durations are in ms.
 */
public final class AdResponse {
    private final JSONObject json;

    public AdResponse(JSONObject json) {
        this.json = json;
    }

    private String string(String key) {
        // isNull covers both a missing key and a JSON null. Either way the result is null, not the
        // text "null".
        return json.isNull(key) ? null : json.optString(key, null);
    }

    public String getId() {
        return string("id");
    }

    public String getAdId() {
        return string("adId");
    }

    public String getAdUnitId() {
        return string("adUnitId");
    }

    public String getRequestId() {
        return string("requestId");
    }

    public int getUnitAdType() {
        // 0 when missing or not a number, which matches none of the three ad types.
        return json.optInt("unitAdType");
    }

    public boolean matchesAdType(int adType) {
        return getUnitAdType() == adType;
    }

    public String getType() {
        // A missing type means an HTML page.
        return json.optString("type", "banner");
    }

    public String getMarkup() {
        return string("markup");
    }

    public AdError getError() {
        JSONObject error = json.optJSONObject("error");
        // An error object without a message still gives an AdError, just with a null message.
        return error == null ? null : new AdError(error.optString("message", null));
    }

    public int getWidth() {
        return json.optInt("width");
    }

    public int getHeight() {
        return json.optInt("height");
    }

    public boolean isFillParent() {
        return json.optBoolean("fillParent");
    }

    public boolean hasSize() {
        return json.optBoolean("hasSize");
    }

    public int getMargin() {
        return json.optInt("margin");
    }

    public String getImpressionUrl() {
        return string("impressionUrl");
    }

    public String getClickUrl() {
        return string("clickUrl");
    }

    /**
     * The number of creatives that follow the first one.
     */
    public int getCreativeCount() {
        // 0 means a single creative. For example, a count of 2 means three creatives in all.
        return json.optInt("creativeCount");
    }

    public String getAdvertiser() {
        // Empty string, not null, when missing.
        return json.optString("advertiser", "");
    }

    public boolean isSkippable() {
        return json.optBoolean("skippable");
    }

    public long getDuration() {
        // All the duration getters give 0 when the key is missing.
        return json.optLong("duration");
    }

    public long getVideoDuration() {
        return json.optLong("videoDuration");
    }

    public long getDisplayDuration() {
        return json.optLong("displayDuration");
    }

    public long getTimerDuration() {
        return json.optLong("timerDuration");
    }

    public double getPlaybackRate() {
        // 1.0, normal speed, when missing.
        return json.optDouble("playbackRate", 1.0);
    }

    public int getNextButtonSize() {
        // Both button sizes default to 40 when missing.
        return json.optInt("nextButtonSize", 40);
    }

    public int getCloseButtonSize() {
        return json.optInt("closeButtonSize", 40);
    }

    public boolean isAutoplay() {
        return json.optBoolean("autoplay");
    }

    public long getStartDelay() {
        return json.optLong("startDelay");
    }

    public boolean hasVideo() {
        return json.optBoolean("hasVideo");
    }

    public int getVideoMode() {
        return json.optInt("videoMode");
    }

    /**
     * The other networks' IDs for the waterfall, empty when the answer has none.
     */
    public JSONObject getMediation() {
        JSONObject mediation = json.optJSONObject("mediation");
        // A new empty object on every call when missing, so callers never get null.
        return mediation == null ? new JSONObject() : mediation;
    }
}
