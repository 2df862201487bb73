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

    /**
     * Starts the player after the ad's start delay, in seconds (an autoplay ad with no delay
     * starts at once).
     */
    public void playVideoAfter(int startDelay) {
        // Converts seconds to milliseconds as a long: a delay of 5 posts playVideo after 5000 ms.
        getWindow().getDecorView().postDelayed(this::playVideo, startDelay * 1000L);
    }

    public void bindAd(WebViewAdRenderer renderer) {
        attachAdListener(renderer);
    }

    public void onAdDismissed() {
        finishAd();
    }

    @Override
    public void onActionButtonClick() {
        // A subclass that overrides onAdDismissed also changes what the action button does.
        onAdDismissed();
    }
}
