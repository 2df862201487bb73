package dortanex.tech.dsp.presentation.activities;

import android.content.res.Configuration;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import dortanex.tech.dsp.AdResponse;
import dortanex.tech.dsp.AdWebViewClient;
import dortanex.tech.dsp.R;
import dortanex.tech.dsp.presentation.ads.WebViewAdRenderer;
import dortanex.tech.dsp.presentation.views.ViewHelpers;

/**
 * Video ad screen that drives the player inside the current page's WebView by loading javascript:
 * URLs.
 */
public abstract class VideoAdActivity extends AdPagerActivity {
    public float volume = DEFAULT_VOLUME;
    private static final float DEFAULT_VOLUME = 1.f;

    public abstract void onPlaybackEnded();
    public abstract void onProgress(long duration, long current);
    public abstract void onPlayerInit();

    public void onAdEnded() {
        long actionDuration = getActionDuration();
        AdResponse ad = getCurrentAd();

        // The playback rate is applied only when an ad is present and the action duration is
        // positive. The action timer starts in every case.
        if (ad != null && actionDuration > 0) {
            double playbackRate = ad.getPlaybackRate();
            setPlaybackRate(playbackRate);
        }

        startActionTimer();
    }

    public WebView getCurrentWebView() {
        // Returns null when there are no pages, which turns every runScript call into a no-op.
        return pages.isEmpty() ? null : pages.get(getCurrentPage()).getWebView();
    }

    @Override
    public void onPageChanged() {
        super.onPageChanged();
        WebViewAdRenderer currentPage = pages.get(getCurrentPage());
        WebViewAdRenderer prevPage = pages.get(getCurrentPage() - 1);
        WebView webView = currentPage.getWebView();
        WebView prevWebView = prevPage.getWebView();
        // The previous page is paused, blanked and stripped of its listener so that it stops
        // reacting. The current page then gets a fresh client and listener.
        pauseWebView(prevWebView);
        if (prevWebView != null) {
            prevWebView.loadUrl("about:blank");
        }
        prevPage.setAdListener(null);
        if (webView != null) {
            webView.setWebViewClient(createWebViewClient());
        }
        attachAdListener(currentPage);
    }

    public void attachAdListener(WebViewAdRenderer currentPage) {
        currentPage.setAdListener(new ActivityAdListener(this));
    }

    public void hideSoundLayout() {
        if (findViewById(R.id.sound_layout).getVisibility() != View.GONE) {
            findViewById(R.id.sound_layout).setVisibility(View.GONE);
        }
    }

    public void playVideo() {
        runScript("javascript:startVideo();");
    }

    public void pauseVideo() {
        runScript("javascript:pauseVideo();");
    }

    public void setVolume(float volume) {
        Button soundButton = findViewById(R.id.sound_button);

        // The volume is stored before the script runs, so it is kept even when the script is
        // skipped.
        this.volume = volume;
        runScript(("javascript:setVolume(" + this.volume) + ");");
        // The icon threshold is 0.1: a volume of 0.05 shows sound-off and 0.5 shows sound-on.
        soundButton.setBackground(ContextCompat.getDrawable(this, volume > .1f ? R.drawable.ic_action_sound_on : R.drawable.ic_action_sound_off));
    }

    public void resumeVideo() {
        runScript("javascript:resumeVideo();");
    }

    private void runScript(String script) {
        WebView webView = getCurrentWebView();

        // Scripts reach only a visible WebView. A missing or hidden view silently drops the call.
        if (webView == null || webView.getVisibility() != View.VISIBLE) {
            return;
        }
        loadScript(script, webView);
    }

    public void setPlaybackRate(double playbackRate) {
        runScript("javascript:setPlaybackRate(" + playbackRate + ");");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AdResponse ad = getCurrentAd();
        if (ad == null) {
            return;
        }
        applyAdLayout(ad, getResources().getDisplayMetrics().density);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The player is paused on every onPause and resumed in onResume.
        pauseVideo();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeVideo();
    }

    public void onVideoEnded(String creativeId) {
        finishAd();
    }

    @Override
    public AdWebViewClient createWebViewClient() {
        return new ActivityWebViewClient(this);
    }

    /**
     * This bypasses runScript's visibility check, so it also reaches pages that are no longer
     * shown.
     */
    public void pauseWebView(WebView webView) {
        loadScript("javascript:pauseVideo();", webView);
    }

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // After two action clicks the ad flow ends and the WebView loads the URL itself.
        if (getClickCount() >= 2) {
            onAdEnded();
            return false;
        }
        // The click is counted before the URL is handed on. The handler's result decides whether
        // the WebView loads the URL itself.
        onActionClicked();
        return ViewHelpers.DeviceUtils.openUrl(this, url);
    }

    public void loadScript(String script, WebView webView) {
        // A null WebView is ignored.
        if (webView == null) {
            return;
        }

        webView.loadUrl(script);
    }
}
