/*
 * Base for video ads that forwards video start and completion to the listener on the stored
 * activity's UI thread, casting it to VideoAdListener. Nothing is called while no listener is set.
 */
package dortanex.tech.dsp.presentation.ads;

import android.app.Activity;

import dortanex.tech.dsp.AdConfig;
import dortanex.tech.dsp.VideoAdListener;

public abstract class VideoAd extends CreativeAd {

    public VideoAd(AdConfig config, Activity activity) {
        super(config, activity);
    }

    public void onVideoCompleted() {
        if (listener != null)
            activity.get().runOnUiThread(() -> ((VideoAdListener) listener).onVideoCompleted());
    }

    public void onVideoStarted() {
        if (listener != null)
            activity.get().runOnUiThread(() -> ((VideoAdListener) listener).onVideoStarted());
    }
}
