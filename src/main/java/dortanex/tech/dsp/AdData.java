package dortanex.tech.dsp;

/**
 * Параметры загруженного рекламного блока.
 */
public final class AdData {

    /**
     * All fields start as null, and no setter checks its argument.
     */
    private String url;

    private String html;

    private String clickUrl;

    private String description;

    private String contentType;

    private String trackingUrl;

    private GeoTarget geoTarget;

    private String title;

    private String adId;

    private String impressionUrl;

    private AdParameter adInfo;

    public String getTitle() {
        return description;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public void setTitle(String title) {
        this.description = title;
    }

    public String getUrl() {
        return url;
    }

    public String getHtml() {
        return html;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getImpressionUrl() {
        return impressionUrl;
    }

    public String getAdId() {
        return title;
    }

    public String getContentType() {
        return contentType;
    }

    public String getDescription() {
        return adId;
    }

    public String getTrackingUrl() {
        return trackingUrl;
    }

    public GeoTarget getGeoTarget() {
        return geoTarget;
    }

    public AdParameter getAdInfo() {
        return adInfo;
    }

    /**
     * This is the only writer of url, so url stays null until onLoadStart is called.
     */
    public void onLoadStart(String url) {
        this.url = url;
    }

    /**
     * Stores the reference itself, so later changes to that GeoTarget show through getGeoTarget.
     */
    public void setGeoTarget(GeoTarget geoTarget) {
        this.geoTarget = geoTarget;
    }

    /**
     * Stores the reference itself, so later changes to that AdParameter show through getAdInfo.
     */
    public void setAdInfo(AdParameter adInfo) {
        this.adInfo = adInfo;
    }

    public void setTrackingUrl(String trackingUrl) {
        this.trackingUrl = trackingUrl;
    }

    public void setImpressionUrl(String impressionUrl) {
        this.impressionUrl = impressionUrl;
    }

    public void setAdId(String adId) {
        this.title = adId;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setDescription(String description) {
        this.adId = description;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

}
