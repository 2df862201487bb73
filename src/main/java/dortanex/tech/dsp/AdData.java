/*
 * Holds the request details for one loaded ad unit, such as app, publisher, device, session and
 * impression data, together with a GeoTarget location and an AdParameter description. Each field
 * starts null and changes only through its own setter. No setter validates, copies or rejects its
 * input, so every getter returns exactly the last value set, null included. Instances come from
 * the default constructor and are filled in field by field.
 */
package dortanex.tech.dsp;

/**
 * Параметры загруженного рекламного блока.
 */
public final class AdData {

    private String appName;

    private String publisherID;

    private String deviceAddress;

    private String userAgent;

    private String bundle;

    private String unitID;

    /**
     * The getter returns this same object, not a copy, so any change made through it later shows
     * up here.
     */
    private GeoTarget geoTarget;

    private String session;

    private String ifa;

    private String impressionUrl;

    /**
     * Shared by reference in the same way as geoTarget.
     */
    private AdParameter adInfo;

    public String getUserAgent() {
        return userAgent;
    }

    public void setPublisherID(String publisherID) {
        this.publisherID = publisherID;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getAppName() {
        return appName;
    }

    public String getPublisherID() {
        return publisherID;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public String getImpressionUrl() {
        return impressionUrl;
    }

    public String getSession() {
        return session;
    }

    public String getBundle() {
        return bundle;
    }

    public String getIfa() {
        return ifa;
    }

    public String getUnitID() {
        return unitID;
    }

    public GeoTarget getGeoTarget() {
        return geoTarget;
    }

    public AdParameter getAdInfo() {
        return adInfo;
    }

    /**
     * This is the only writer of appName, so appName stays null until setAppName is called.
     */
    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setGeoTarget(GeoTarget geoTarget) {
        this.geoTarget = geoTarget;
    }

    public void setAdInfo(AdParameter adInfo) {
        this.adInfo = adInfo;
    }

    public void setUnitID(String unitID) {
        this.unitID = unitID;
    }

    public void setImpressionUrl(String impressionUrl) {
        this.impressionUrl = impressionUrl;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public void setBundle(String bundle) {
        this.bundle = bundle;
    }

    public void setIfa(String ifa) {
        this.ifa = ifa;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

}
