package dortanex.tech.dsp.presentation.activities;

import dortanex.tech.dsp.presentation.ads.WebViewAdRenderer;

/**
 * The ad screens' common steps: the views every layout shares, binding the page's player to the
 * activity, and what the action button does by default (dismiss the ad).
 */
public abstract class BaseAdActivity extends VideoAdActivity {
    public void setupViews() {
        bindInformer();
    }

    public void setPlaybackRate2(int playbackRate) {
        setPlaybackRate(playbackRate);
    }

    public void bindAd(WebViewAdRenderer renderer) {
        attachAdListener(renderer);
    }

    public void onAdDismissed() {
        finishAd();
    }

    @Override
    public void onActionButtonClick() {
        onAdDismissed();
    }
}
