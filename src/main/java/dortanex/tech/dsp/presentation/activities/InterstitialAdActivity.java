/*
 * Shows an interstitial ad after another component answers AdScreenCreatedEvent with an
 * InterstitialViewEvent that carries the pages, view and config for this ad id. A video ad gets a
 * sound toggle and a close button. A banner ad with several pages gets one story-style progress
 * bar per page and a countdown over the remaining pages. Views, clicks, failures and closing are
 * posted on EventBus, so the activity registers in onCreate before posting and unregisters in
 * onDestroy. The countdown controller pauses and resumes with the activity.
 */
package dortanex.tech.dsp.presentation.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import dortanex.tech.dsp.AdCountdownTimer;
import dortanex.tech.dsp.AdResponse;
import dortanex.tech.dsp.R;
import dortanex.tech.dsp.presentation.views.CircleActionButton;
import dortanex.tech.dsp.presentation.views.ViewHelpers;

public class InterstitialAdActivity extends BaseAdActivity {

    /**
     * Only startTimer sets this. It stays null for video ads and single-page banners, so every use
     * checks for null first.
     */
    private AdCountdownTimer controller;
    /**
     * Holds one bar per page, in page order, so bar i belongs to page i.
     */
    private final ArrayList<ProgressBar> progressBars = new ArrayList<>();


    private void setTitleText() {
        TextView title = findViewById(R.id.advert_title);

        // Any locale other than exactly "en", null included, falls back to the Russian title.
        if (Objects.equals(getAdConfig().locale, "en")) {
            title.setText(R.string.advert_en);
        } else {
            title.setText(R.string.advert_ru);
        }
    }

    private void startTimer() {
        AdResponse currentAd = getCurrentAd();
        // Returns without a new controller, so after onPageChanged has cleared the old one, the
        // countdown stops.
        if (currentAd == null) return;
        long pageDuration = currentAd.getDuration();

        final int totalAmount = pages.size();
        final int position = getCurrentPage();

        // The countdown covers only the pages from the current one to the end: with 4 pages at
        // position 1 it spans 3 pages.
        int numPages = totalAmount - position;

        this.controller = new ProgressCountdownTimer(this, pageDuration, numPages, pageDuration);
        controller.start();
    }

    private void setActionButtonSize(int skipButtonSize) {
        final CircleActionButton actionButton = findViewById(R.id.action_button);
        actionButton.setButtonSize(skipButtonSize);

    }

    private void createProgressBars() {

        LinearLayout mStoriesProgressBarsContainer = findViewById(R.id.stories_container);
        for (int i = 0; i < pages.size(); i++) {
            // Create custom ProgressBar
            ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);

            // Set custom drawable for the ProgressBar
            progressBar.setProgressDrawable(ContextCompat.getDrawable(this, R.drawable.stories_progress_bar_style));

            // Set layout parameters
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0,
                    4
            );
            // Zero width with weight 1 splits the container width equally among the bars; the
            // height and margins are raw pixels, not dp.
            params.weight = 1;
            params.setMargins(4, 0, 4, 0);
            progressBar.setLayoutParams(params);

            // Set progress and max
            progressBar.setMax(100);
            // Each bar starts empty out of 100, and onPageChanged later fills it to 100.
            progressBar.setProgress(0);

            // Add ProgressBar to container
            mStoriesProgressBarsContainer.addView(progressBar);

            // Add ProgressBar to the list
            progressBars.add(progressBar);
        }
    }

    @Override
    public void showAction() {
        AdResponse currentAd = getCurrentAd();
        // Video ads show the close button here; every other case keeps the base behaviour.
        if (currentAd != null && currentAd.getType().equals("video")) {
            showActionButton();
        } else {
            super.showAction();
        }
    }

    @Override
    public void showSkipButton() {
        AdResponse currentAd = getCurrentAd();
        if (currentAd != null) {
            // View changes run on the UI thread. When called from another thread, the base call
            // below can run before the icon and size change.
            runOnUiThread(() -> {
                Button ib = findViewById(R.id.action_button).findViewById(R.id.action_btn);
                Log.d("dortanex", "1211");
                ib.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_action_next));
                setActionButtonSize(currentAd.getNextButtonSize());
            });
        }
        super.showSkipButton();
    }

    @Override
    public void showActionButton() {
        AdResponse currentAd = getCurrentAd();
        if (currentAd != null) {
            runOnUiThread(() -> {
                Button ib = findViewById(R.id.action_button).findViewById(R.id.action_btn);
                ib.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_action_close));
                setActionButtonSize(currentAd.getCloseButtonSize());

            });

        }
        super.showActionButton();
    }

    @Override
    public void hideSoundLayout() {
        super.hideSoundLayout();
        // Checked first so that repeated calls leave an already hidden layout alone.
        if (findViewById(R.id.remaning_time_layout).getVisibility() != View.GONE) {
            findViewById(R.id.remaning_time_layout).setVisibility(View.GONE);
        }
    }

    @Override
    public void onPlaybackEnded() {
        hideSoundLayout();
        finishAd();
    }

    @Override
    public void showCountdown(long millisUntilFinished, long elapsed) {

    }

    @Override
    public void onVideoEnded(String url) {
        // Reports a failed show with the video URL and the debug ad before the base handling runs.
        EventBus.getDefault().post(new AdShowFailedEvent(getAdId(), url, getDebugAd()));
        super.onVideoEnded(url);
    }

    @Override
    public void onPageChanged() {
        super.onPageChanged();

        // The base call has already moved the page index, so the bar at currentPage - 1 is the
        // page just left. Moving from page 0 to 1 fills bar 0. This needs currentPage to be at
        // least 1 and the bars to exist.
        int currentPage = getCurrentPage();
        pages.get(currentPage).showAd();

        progressBars.get(currentPage - 1).setProgress(100);

        // Restarts the countdown only if one was running, so it is rebuilt for the pages left:
        // with 4 pages, now at page 2, it spans 2 pages.
        if (controller != null) {
            controller.cancel();
            controller = null;
            startTimer();
        }
        startPageTimer();
        EventBus.getDefault().post(new AdViewEvent(getAdId(), getDebugAd()));
    }

    @Override
    public void startPageTimer() {

        // While the page has a positive duration, the action button stays invisible before the
        // base timer starts.
        if (getCurrentDuration() > 0) {
            findViewById(R.id.action_button).setVisibility(View.INVISIBLE);
        }
        super.startPageTimer();

    }

    @Override
    public void advanceOrFinish() {
        AdResponse currentAd = getCurrentAd();

        if (currentAd == null) {
            return;
        }

        runOnUiThread(() -> {
            // A video ad closes the whole activity rather than moving to another page.
            if (currentAd.getType().equals("video")) {
                finishAd();
            } else {
                super.advanceOrFinish();
            }
        });
    }

    @Override
    public void onProgress(long duration, long current) {
        ConstraintLayout remainingContainer = findViewById(R.id.remaning_time_layout);
        if (remainingContainer.getVisibility() != View.VISIBLE) {
            remainingContainer.setVisibility(View.VISIBLE);
        }
        // Integer division truncates, then 1 is added. With duration 15000 and current 12500 it
        // shows 3. At current equal to duration it still shows 1. It reaches 0 only once current
        // is at least 1000 ms past duration.
        long timeLeft = (duration - current) / 1000 + 1;
        TextView progressText = findViewById(R.id.progress_text);

        String updatedText = MessageFormat.format("Осталось {0} секунд", timeLeft);

        if (progressText.getText() != updatedText) {
            progressText.setText(updatedText);
            // Hides the remaining-time layout once the count has reached zero or below.
            if (timeLeft <= 0) {
                hideSoundLayout();
            }
        }
    }

    @Override
    public void onPlayerInit() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registering before posting lets a reply to AdScreenCreatedEvent reach onSetViewEvent even if it
        // is posted synchronously.
        EventBus.getDefault().register(this);
        EventBus.getDefault().post(new AdScreenCreatedEvent(getAdId()));
    }

    @Override
    public void onDestroy() {
        // Balances the registration in onCreate so the finished activity stops receiving events.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the resume in onResume so the countdown stops while the activity is not in
        // the foreground.
        if (controller != null) controller.pause();
    }

    @Subscribe
    public void onSetViewEvent(InterstitialViewEvent event) {
        // Every registered activity receives each event, so events for other ad ids are ignored.
        if (!event.adId.equals(getAdId())) {
            return;
        }
        // Pages and config are set before setupViews and the lookups below, which read them.
        pages = event.ads;
        setContentView(event.view);
        setAdConfig(event.config);
        setupDebugButton();
        setupViews();

        float density = getResources().getDisplayMetrics().density;
        AdResponse currentAd = getCurrentAd();
        // Without a current ad the view stays set, but no playback or timers start.
        if (currentAd == null) {
            return;
        }

        // The web view and action button start hidden; the type-specific setup below decides what
        // appears.
        findViewById(R.id.webview).setVisibility(View.GONE);
        findViewById(R.id.action_button).setVisibility(View.GONE);

        applyAdLayout(currentAd, density);
        showAdvertiser();

        // Autoplay starts at once only when there is no start delay.
        if (currentAd.isAutoplay() && currentAd.getStartDelay() == 0) {
            this.playVideoAfter(0);
        }

        if (currentAd.getType().equals("video")) {
            findViewById(R.id.drum_header).setVisibility(View.GONE);
            findViewById(R.id.remaning_time_layout).setVisibility(View.GONE);

            setupPager();

            WebView wv = getCurrentWebView();
            if (wv != null) {
                wv.setWebViewClient(createWebViewClient());
            }

            // Toggles the sound between muted and full volume
            findViewById(R.id.sound_button).setOnClickListener(view -> {
                setVolume(1 - this.volume);
            });
            // Listens to the current page before playback starts so that its events are not
            // missed.
            attachAdListener(pages.get(getCurrentPage()));
            playVideo();
        } else {
            findViewById(R.id.sound_layout).setVisibility(View.GONE);
            findViewById(R.id.remaning_time_layout).setVisibility(View.GONE);

            setupPager();

            // The first page is shown directly, since no page change has happened yet.
            pages.get(0).showAd();

            // Only multi-page banners get the title, progress bars and countdown; a single page
            // hides the whole header instead.
            if (pages.size() > 1) {
                setTitleText();
                createProgressBars();
                startTimer();
            } else {
                findViewById(R.id.drum_header).setVisibility(View.GONE);
            }
        }


        // Both branches, video and banner, end by starting the timer for the first page.
        this.startPageTimer();
    }

    // Gives outside code access to the story progress bars
    public static ArrayList<ProgressBar> getProgressBars(InterstitialAdActivity activity) {
        // Returns the activity's own list, not a copy, so callers see and affect the bars that
        // onPageChanged fills.
        return activity.progressBars;
    }

    @Override
    public void finishAd() {
        hideSoundLayout();
        // Announces the close before finish so that listeners hear of it while the activity still
        // exists.
        EventBus.getDefault().post(new AdClosedEvent(getAdId()));

        this.finish();
    }

    @Override
    public void loadScript(String uri, WebView wv) {
        AdResponse currentAd = getCurrentAd();
        // Banner ads, and the case with no current ad, skip script loading entirely.
        if (currentAd != null && !currentAd.getType().equals("banner")) super.loadScript(uri, wv);
    }

    @Override
    public void onAdDismissed() {
        onAdEnded();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with the pause in onPause, continuing the countdown from where it stopped.
        if (controller != null) controller.resume();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView wv, String uri) {
        AdResponse currentAd = getDebugAd();
        // With no debug ad no click is reported, and returning false lets the WebView load the URL
        // itself.
        if (currentAd == null) return false;

        EventBus.getDefault().post(new AdClickEvent(getAdId(), currentAd));
        int currentPage = getCurrentPage();

        // Video ads and the last page use the base handling: with 3 pages, page 2 goes to the
        // base.
        if (currentAd.getType().equals("video") || currentPage >= pages.size() - 1) {
            return super.shouldOverrideUrlLoading(wv, uri);
        }

        // Banner pages that are not the last one move on and open the link
        runOnUiThread(this::nextPage);
        // The result of openUrl tells the WebView whether to skip loading the URL itself.
        return ViewHelpers.DeviceUtils.openUrl(this, uri);
    }

}
