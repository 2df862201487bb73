/*
 * Shows a rewarded ad made of one or more pages, wired up only once a RewardedViewEvent with a
 * matching ad id arrives over EventBus. Page changes reset the counter and timer, restart the
 * video and report a view. Playback end, errors and skips either move to the next page or close
 * the ad with an AdClosedEvent. Lifecycle, clicks, start and completion are also reported as
 * events. On the first page of a multi-page ad, the action button counts down until the next page.
 * Closing before the action timer is armed asks for confirmation first.
 */
package dortanex.tech.dsp.presentation.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import dortanex.tech.dsp.AdResponse;
import dortanex.tech.dsp.R;
import dortanex.tech.dsp.presentation.views.ActionButtonBase;

public class RewardedAdActivity extends BaseAdActivity {


    /**
     * Every outcome resumes the paused video; only the negative button also ends the ad, and it
     * resumes playback before onAdEnded runs.
     */
    private AlertDialog.Builder createCloseDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Закрыть видео");
        builder.setMessage("Вы уверены? Вознаграждение \nбудет отменено.");

        builder.setPositiveButton("Продолжить", (di, i) -> {
            di.dismiss();
            resumeVideo();
        });
        builder.setNegativeButton("Закрыть", (dialogInterface, i) -> {
            dialogInterface.dismiss();
            resumeVideo();
            onAdEnded();
        });
        builder.setOnCancelListener(dialogInterface -> {
            resumeVideo();
        });
        return builder;
    }

    /**
     * The text is 1-based: page index 1 of 3 shows "2/3". With fewer than two pages, the layout is
     * hidden and is not made visible again here.
     */
    private void updateCounter() {
        ConstraintLayout counter = findViewById(R.id.drum_counter_layout);
        Button text = counter.findViewById(R.id.action_btn);
        int current = getCurrentPage() + 1;
        int count = pages.size();
        if (count < 2) {
            counter.setVisibility(View.GONE);
            return;
        }
        text.setText(String.format(Locale.getDefault(), "%d/%d", current, count));
    }

    /**
     * On the first page nothing is shown until later; middle pages use the parent rule; the last
     * page gets the close button. With 3 pages: page 0 shows nothing, page 1 shows skip and page 2
     * shows close.
     */
    @Override
    public void showAction() {
        int page = getCurrentPage();
        int last = pages.size() - 1;
        if (getCurrentAd() == null) return;
        if (page < last) {
            if (page > 0) {
                super.showAction();
            }
        } else showActionButton();
    }

    /**
     * The parent puts a next-page listener on the outer button. The inner Button gets its own
     * listener here, so a click on the text ends the ad instead.
     */
    @Override
    public void showSkipButton() {
        super.showSkipButton();
        runOnUiThread(() -> {
            ActionButtonBase button = findViewById(R.id.action_button);
            Button text = button.findViewById(R.id.action_btn);
            button.setVisibility(View.VISIBLE);
            text.setText("Пропустить");
            text.setOnClickListener(view -> onAdEnded());
        });
    }

    @Override
    public void showActionButton() {
        super.showActionButton();
        runOnUiThread(() -> {
            ActionButtonBase button = findViewById(R.id.action_button);
            Button text = button.findViewById(R.id.action_btn);
            text.setText("Закрыть");
        });
    }

    /**
     * Order matters: the parent first cancels the action timer, then the counter, page timer and
     * video restart. The view event reports the page now shown, not the first page.
     */
    @Override
    public void onPageChanged() {
        super.onPageChanged();
        updateCounter();
        startPageTimer();
        playVideo();
        AdResponse current = pages.get(getCurrentPage()).adResponse;
        EventBus.getDefault().post(new AdViewEvent(getAdId(), current));
    }

    /**
     * Only the first page reports a video start.
     */
    @Override
    public void onPlayerInit() {
        if (getCurrentPage() == 0)
            EventBus.getDefault().post(new VideoStartedEvent(getAdId()));
    }

    /**
     * The action timer is cancelled before advancing; only the last page posts completion and
     * closes.
     */
    @Override
    public void onPlaybackEnded(){
        if (getCurrentAd() == null) return;
        int next = getCurrentPage() + 1;
        if (next < pages.size()) {
            cancelActionTimer();
            nextPage();
        } else {
            EventBus.getDefault().post(new VideoCompletedEvent(getAdId()));
            finishAd();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subscription happens before the post, so this activity's subscriber methods are live
        // when the created event goes out.
        EventBus.getDefault().register(this);
        EventBus.getDefault().post(new AdScreenCreatedEvent(getAdId()));
    }

    @Override
    public void onDestroy() {

        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Events for other ad ids are ignored. The layout, config and views are set up before the
     * pager, so the pager and the sound button can be found. When volume is 0 or 1, the sound
     * button toggles it to the other value. startPageTimer returns at once if there is no ad.
     */
    @Subscribe
    public void onSetViewEvent(RewardedViewEvent event) {
        if (event.adId.equals(getAdId())) {
            pages = event.ads;
            setContentView(event.view);
            setAdConfig(event.config);
            setupDebugButton();
            setupViews();
            float radius = getResources().getDisplayMetrics().density;
            AdResponse current = getCurrentAd();
            if (current != null) {
                findViewById(R.id.webview).setVisibility(View.GONE);
                findViewById(R.id.action_button).setVisibility(View.GONE);
                applyAdLayout(current, radius);
                showAdvertiser();
                updateCounter();
                if (current.hasVideo() && current.getVideoMode() == 0) setCardRadius(0.f);
                setupPager();
                WebView webView = getCurrentWebView();
                if (webView != null) webView.setWebViewClient(createWebViewClient());
                findViewById(R.id.sound_button).setOnClickListener(view -> {
                    setVolume(1.f - volume);
                });
                bindAd(pages.get(getCurrentPage()));
                playVideo();
            }
            startPageTimer();
        }
    }

    @Override
    public void finishAd() {
        hideSoundLayout();
        EventBus.getDefault().post(new AdClosedEvent(getAdId()));
        finish();
    }

    /**
     * millisUntilFinished receives elapsed playback from onProgress. With duration 10000 and 2500
     * elapsed, (10000 - 2500) / 1000 + 1 = 8 seconds are shown. The button stays unclickable while
     * counting.
     */
    @Override
    public void showCountdown(long duration, long millisUntilFinished) {
        runOnUiThread(() -> {
            ActionButtonBase button = findViewById(R.id.action_button);
            Button text = button.findViewById(R.id.action_btn);
            long time = ((duration - millisUntilFinished) / 1000) + 1;
            button.setVisibility(View.VISIBLE);
            text.setText(String.format(Locale.getDefault(), "Следующее через %d", time));
            setActionClickable(false);
        });
    }

    /**
     * The countdown is shown only on the first page of a multi-page ad.
     */
    @Override
    public void onProgress(long max, long progress) {
        if (getCurrentAd() == null) return;
        if (getCurrentPage() == 0 && pages.size() > 1) showCountdown(max, progress);
    }

    /**
     * The click event always carries the first page's ad.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        EventBus.getDefault().post(new AdClickEvent(getAdId(), getCurrentAd()));
        return super.shouldOverrideUrlLoading(view, url);
    }

    /**
     * The smooth flag is ignored, so page changes always jump without animation.
     */
    @Override
    public void setPage(int page, boolean smooth) {
        super.setPage(page, false);
    }

    /**
     * The confirmation appears only when no action timer is running; the video pauses first and
     * the dialog buttons resume it.
     */
    @Override
    public void onActionButtonClick() {
        if (isActionTimerStopped()) {
            AlertDialog.Builder builder = createCloseDialog();
            pauseVideo();
            builder.show();
        }
    }

    /**
     * The failure event carries the ad of the page that failed. Later pages are tried before the
     * parent handles the error.
     */
    @Override
    public void onVideoEnded(String error) {
        int next = getCurrentPage() + 1;
        AdShowFailedEvent info = new AdShowFailedEvent(getAdId(), error, getDebugAd());
        EventBus.getDefault().post(info);
        if (next < pages.size()) {
            nextPage();
        } else {
            super.onVideoEnded(error);
        }
    }
}
