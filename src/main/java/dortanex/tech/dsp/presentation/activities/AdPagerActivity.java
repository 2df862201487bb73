/*
 * Drives a fullscreen ad as a sequence of WebView pages in a ViewPager2, with one countdown timer
 * per page and a separate action timer. setupPager must run before paging works; until then the
 * page index reads as 0. Moving to a page cancels the action timer through onPageChanged, which
 * subclasses extend. Both timers pause and resume with the activity. Durations and the current ad
 * always come from the first page's AdResponse, while getDebugAd reads the page actually shown.
 */
package dortanex.tech.dsp.presentation.activities;

import android.content.res.Configuration;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;

import dortanex.tech.dsp.AdCountdownTimer;
import dortanex.tech.dsp.AdResponse;
import dortanex.tech.dsp.R;
import dortanex.tech.dsp.presentation.AdsAdapter;
import dortanex.tech.dsp.presentation.ads.WebViewAdRenderer;
import dortanex.tech.dsp.presentation.views.ActionButtonBase;

public abstract class AdPagerActivity extends FullscreenAdActivity {

    protected ArrayList<WebViewAdRenderer> pages = new ArrayList<>();

    private ViewPager2 viewPager;
    private AdsAdapter pagerAdapter;

    private AdCountdownTimer pageTimer;
    private AdCountdownTimer actionTimer;

    /**
     * The listener is set on the whole action button, and a click advances one page.
     */
    public void showSkipButton() {
        runOnUiThread(() -> {
            ActionButtonBase button = findViewById(R.id.action_button);
            button.setVisibility(View.VISIBLE);
            setActionClickable(true);
            button.setOnClickListener(view -> nextPage());
        });
    }

    /**
     * Always the first page's response, whatever page is shown; pages must hold at least one
     * entry.
     */
    @Override
    public AdResponse getCurrentAd() {
        return pages.get(0).adResponse;
    }

    /**
     * The pager index normally stays below pages.size(), so this yields the video duration; the
     * display duration applies only when the index is past the list.
     */
    public long getCurrentDuration() {
        AdResponse current = getCurrentAd();
        if (current == null) return 0;
        if (getCurrentPage() < pages.size()) return current.getVideoDuration();
        else return current.getDisplayDuration();
    }

    @Override
    public AdResponse getDebugAd() {
        return pages.get(getCurrentPage()).adResponse;
    }

    /**
     * Returns 0 before setupPager has found the pager, so early callers treat the ad as being on
     * its first page.
     */
    public int getCurrentPage() {
        if (getCurrentAd() == null || viewPager == null) return 0;
        else return viewPager.getCurrentItem();
    }

    public void onPageChanged() {
        cancelActionTimer();
    }

    /**
     * There is no wrap-around: on the last page this does nothing. onPageChanged runs after the
     * move, so the action timer is cancelled for the new page.
     */
    public void nextPage() {
        if (getCurrentAd() == null) return;
        int next = getCurrentPage() + 1;
        if (next < pages.size()) {
            setPage(next, true);
            onPageChanged();
        }
    }

    /**
     * A skip button is used only when there are at least three pages and this is not the last one.
     * With 3 pages, page 0 gives last = 2, so skip shows; with 2 pages, last = 1 and the action
     * button shows at once.
     */
    @Override
    public void showAction() {
        int page = getCurrentPage();
        int last = pages.size() - 1;
        if (getCurrentAd() == null) return;
        if (last > 1 && page < last)
            showSkipButton();
        else showActionButton();
    }

    /**
     * A timer already running is left alone. A missing ad or a zero duration ends the ad
     * immediately.
     */
    public void startActionTimer() {
        if (actionTimer != null) return;
        AdResponse current = getCurrentAd();
        long duration = getActionDuration();
        if (current != null && duration > 0) {
            actionTimer = new AdProgressCountdownTimer(this, duration, 1, duration);
            actionTimer.start();
        } else {
            finishAd();
        }
    }

    public void setPage(int page, boolean smooth) {
        if (viewPager == null) return;
        viewPager.setCurrentItem(page, smooth);
    }

    /**
     * next is computed on the calling thread, and the UI-thread task then either advances or
     * finishes.
     */
    public void advanceOrFinish() {
        int next = getCurrentPage() + 1;
        if (getCurrentAd() == null) return;
        runOnUiThread(() -> {
            if (next < pages.size()) {
                nextPage();
            } else {
                finishAd();
            }
        });
    }

    /**
     * User swipes are disabled, so pages change only through setPage, and one neighbouring page is
     * kept alive offscreen.
     */
    public void setupPager() {
        viewPager = findViewById(R.id.drum);
        if (viewPager == null) return;
        pagerAdapter = new AdsAdapter(pages, createWebViewClient());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setClipToPadding(false);
        viewPager.setOffscreenPageLimit(1);
        viewPager.setUserInputEnabled(false);
    }

    /**
     * A zero duration skips the timer and shows the action straight away; otherwise the progress
     * bar is reset before counting down.
     */
    public void startPageTimer() {
        if (getCurrentAd() == null) return;
        long duration = getCurrentDuration();
        if (duration > 0) {
            setActionProgress(0);
            pageTimer = new ViewCountdownTimer(this, duration, 1, duration);
            pageTimer.start();
        } else {
            showAction();
        }
    }

    /**
     * Re-assigning the same adapter rebuilds the pages for the new configuration. The saved index
     * is then restored without animation, and a refresh is posted to run after the next layout
     * pass.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (viewPager != null && viewPager.getAdapter() != null) {
            final int cur = viewPager.getCurrentItem();
            viewPager.setAdapter(pagerAdapter);
            setPage(cur, false);
            viewPager.post(() -> {
                viewPager.getAdapter().notifyDataSetChanged();
                viewPager.invalidate();
                viewPager.requestLayout();
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Timers pause in onPause and resume in onResume.
        if (pageTimer != null) pageTimer.pause();
        if (actionTimer != null) actionTimer.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pageTimer != null) pageTimer.resume();
        if (actionTimer != null) actionTimer.resume();
    }

    /**
     * Both branches return the same timer duration, so the page index has no effect here.
     */
    public long getActionDuration() {
        AdResponse current = getCurrentAd();
        if (current == null) return 0;
        if (getCurrentPage() < pages.size()) return current.getTimerDuration();
        else return current.getTimerDuration();
    }

    public void cancelActionTimer() {
        if (actionTimer == null) return;
        actionTimer.cancel();
        actionTimer = null;
    }

    public boolean isActionTimerStopped() {
        return actionTimer == null;
    }

    /**
     * Clicks count only on the last page; on earlier pages they are dropped.
     */
    @Override
    public void onActionClicked() {
        if (getCurrentPage() != pages.size() - 1) return;
        super.onActionClicked();
    }

    public abstract void showCountdown(long duration, long millisUntilFinished);
}
