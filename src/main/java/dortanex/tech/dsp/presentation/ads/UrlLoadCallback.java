/*
 * On success, the result is cast to String and a location load starts on the ShowCallback's ad,
 * using its activity and a LocationAdCallback that wraps this callback.
 */
package dortanex.tech.dsp.presentation.ads;

import dortanex.tech.dsp.AdCallback;

public final class UrlLoadCallback extends AdCallback {
    final ShowCallback request;

    public UrlLoadCallback(ShowCallback request) {
        this.request = request;
    }

    @Override
    public void onSuccess(Object result) {
        onUrlLoaded((String) result);
    }

    public void onUrlLoaded(final String url) {
        request.ad.loadLocation(
            request.activity,
            new LocationAdCallback(this)
        );
    }
}
