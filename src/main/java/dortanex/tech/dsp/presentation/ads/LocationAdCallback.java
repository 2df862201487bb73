/*
 * Resumes an ad fetch once a location arrives by storing it on the request's ad before fetching
 * with the request's activity.
 */
package dortanex.tech.dsp.presentation.ads;

import android.location.Location;

import dortanex.tech.dsp.AdCallback;

public final class LocationAdCallback extends AdCallback {
    final UrlLoadCallback loader;

    public LocationAdCallback(UrlLoadCallback loader) {
        this.loader = loader;
    }

    @Override
    public void onSuccess(Object result) {
        // The result is cast to Location, and any other type throws ClassCastException.
        onLocationUpdated((Location) result);
    }

    public void onLocationUpdated(Location location) {
        loader.request.ad.setLocation(location);
        loader.request.ad.fetchAd(loader.request.activity);
    }
}
