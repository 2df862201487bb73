/*
 * Receives a loaded layout, stores it on the BaseAd through setView, logs it, and then signals
 * success to the wrapped callback with a null result.
 */
package dortanex.tech.dsp.presentation.ads;

import android.util.Log;
import android.view.View;

import dortanex.tech.dsp.AdCallback;

public final class ViewLoadCallback extends AdCallback {
    final AdCallback resultCallback;
    final BaseAd viewHolder;

    public ViewLoadCallback(BaseAd viewHolder, AdCallback resultCallback) {
        this.viewHolder = viewHolder;
        this.resultCallback = resultCallback;
    }

    @Override
    public void onSuccess(final Object layout) {
        onViewLoaded((View) layout);
    }

    public void onViewLoaded(final View layout) {
        // The view is set before resultCallback runs, so code that reacts to success already finds
        // it on the holder.
        viewHolder.setView(layout);
        Log.i("dortanex-dsp", "Layout loaded successfully");
        resultCallback.onSuccess(null);
    }
}
