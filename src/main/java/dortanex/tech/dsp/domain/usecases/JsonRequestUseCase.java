/*
 * Copies the AdData fields into one flat JSON object. Two nested objects, adInfo and geo, are
 * added only when those parts of the AdData exist.
 */
package dortanex.tech.dsp.domain.usecases;

import org.json.JSONException;
import org.json.JSONObject;

import dortanex.tech.dsp.AdData;
import dortanex.tech.dsp.AdParameter;
import dortanex.tech.dsp.GeoTarget;
import dortanex.tech.dsp.presentation.ads.Providers;

/**
 * The JSON body of an ad request, built from the request's AdData.
 */
public final class JsonRequestUseCase {
    public JSONObject requestJson(AdData adData, Providers.RequestDataProvider provider) {
        JSONObject json = new JSONObject();
        try {
            // org.json's put with a null value removes the key, so a missing field is left out of
            // the body rather than sent as null.
            json.put("publisherID", adData.getPublisherID());
            json.put("unitID", adData.getUnitID());
            json.put("bundle", adData.getBundle());
            json.put("appName", adData.getAppName());
            json.put("ifa", adData.getIfa());
            json.put("userAgent", adData.getUserAgent());
            json.put("deviceAddress", adData.getDeviceAddress());
            json.put("session", adData.getSession());
            json.put("impressionUrl", adData.getImpressionUrl());
            AdParameter adInfo = adData.getAdInfo();
            // With no AdParameter there is no adInfo key at all, rather than an empty object.
            if (adInfo != null) {
                JSONObject info = new JSONObject();
                info.put("name", adInfo.getName());
                info.put("value", adInfo.getValue());
                info.put("format", adInfo.getFormat());
                json.put("adInfo", info);
            }
            GeoTarget geo = adData.getGeoTarget();
            if (geo != null) {
                JSONObject geoJson = new JSONObject();
                geoJson.put("lat", geo.getLatitude());
                geoJson.put("lon", geo.getLongitude());
                geoJson.put("radius", geo.getRadius());
                json.put("geo", geoJson);
            }
        } catch (JSONException e) {
            // org.json's put throws JSONException for a number that is NaN or infinite. It is
            // rethrown unchecked so that callers need not handle it.
            throw new IllegalStateException(e);
        }
        return json;
    }
}
