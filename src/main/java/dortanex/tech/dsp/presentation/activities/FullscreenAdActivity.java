package dortanex.tech.dsp.presentation.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.security.SecureRandom;

import dortanex.tech.dsp.AdConfig;
import dortanex.tech.dsp.AdResponse;
import dortanex.tech.dsp.AdWebViewClient;
import dortanex.tech.dsp.R;
import dortanex.tech.dsp.presentation.views.ActionButtonBase;
import dortanex.tech.dsp.presentation.views.Informer;
import dortanex.tech.dsp.presentation.views.ViewHelpers;

/**
 * Base fullscreen ad screen holding the ad id, config and action click count. Subclasses supply
 * the current ad and finishing.
 */
public abstract class FullscreenAdActivity extends AppCompatActivity {
    private String adId;
    private AdConfig adConfig;
    private int clickCount = 0;

    public abstract AdResponse getCurrentAd();

    public abstract AdResponse getDebugAd();

    public abstract void finishAd();

    public abstract void onActionButtonClick();

    /**
     * Null by default; subclasses override this to supply their client.
     */
    public AdWebViewClient createWebViewClient() {
        return null;
    }

    public static void setViewMargins(View view, int margin, float density) {
        // Only views with margin layout params change. The same scaled margin is set on all four
        // sides.
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            int scaledMargin = ViewHelpers.DeviceUtils.dpToPx(margin, density);
            layoutParams.setMargins(scaledMargin, scaledMargin, scaledMargin, scaledMargin);
            view.requestLayout();
        }
    }

    public void showAction() {
        showActionButton();
    }

    public void setupDebugButton() {
        Button debugAdButton = findViewById(R.id.debug_button);

        // Requires setAdConfig to have been called first.
        if (adConfig.isDebugMode) {
            debugAdButton.setOnClickListener(v -> {
                PopupMenu popup = new PopupMenu(FullscreenAdActivity.this, debugAdButton);
                popup.getMenuInflater().inflate(R.menu.debug_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(item -> {
                    String title = String.valueOf(item.getTitle());

                    // With no debug ad the menu click is not handled and nothing is copied.
                    if (getDebugAd() == null) {
                        return false;
                    }

                    if (title.equals(getResources().getString(R.string.copy_adm))) {
                        copyToClipboard(getDebugAd().getMarkup());
                    }

                    return true;
                });

                popup.show();
            });
        } else {
            debugAdButton.setVisibility(View.GONE);
            debugAdButton.setClickable(false);
        }
    }

    public void showActionButton() {
        // Posted to the UI thread so callers on any thread can show the button.
        runOnUiThread(() -> {
            FullscreenAdActivity.this.findViewById(R.id.action_button).setVisibility(View.VISIBLE);
            FullscreenAdActivity.this.setActionClickable(shouldShowAdAction());
        });
    }

    public AdConfig getAdConfig() {
        return adConfig;
    }

    public int getClickCount() {
        return clickCount;
    }

    public void showAdvertiser() {
        AdResponse ad = getCurrentAd();

        if (ad == null) {
            return;
        }

        String advertiser = ad.getAdvertiser();
        ConstraintLayout advertiserContainer = findViewById(R.id.advertiser_container);
        TextView advertiserTextView = findViewById(R.id.advertiser);

        if (advertiser.isEmpty()) {
            advertiserContainer.setVisibility(View.GONE);
        } else {
            advertiserTextView.setText(advertiser);
        }
    }

    public void setActionProgress(int progress) {
        runOnUiThread(() -> ((ActionButtonBase) FullscreenAdActivity.this.findViewById(R.id.action_button)).setProgress(progress));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Follows the system auto-rotate setting: 1 allows any orientation, and anything else
        // locks the screen to portrait.
        if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the launching intent has no "ID" extra.
        this.adId = getIntent().getStringExtra("ID");
        // WebView remote debugging is enabled only when the host app is debuggable.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        getOnBackPressedDispatcher().addCallback(this, new BackPressCallback(this, true));
    }

    public boolean shouldShowAdAction() {
        AdResponse ad = getCurrentAd();
        // Clickable whenever there is no current ad, the ad is not skippable, or two clicks are
        // counted. Otherwise a fresh random coin flip decides on each call.
        return ad == null || !ad.isSkippable() || clickCount >= 2 || new SecureRandom().nextBoolean();
    }

    public String getAdId() {
        return adId;
    }

    public void bindInformer() {
        // No-op until the config is set.
        if (adConfig == null) {
            return;
        }

        ((Informer) findViewById(R.id.informer)).bind(this, adConfig);
    }

    public void setAdConfig(AdConfig adConfig) {
        this.adConfig = adConfig;
    }

    public void setActionClickable(boolean clickable) {
        ActionButtonBase actionButton = findViewById(R.id.action_button);

        actionButton.setClickable(clickable);

        // When clickable is false, an earlier listener stays attached and only the clickable flag
        // blocks taps.
        if (clickable) {
            actionButton.setOnClickListener(v -> onActionButtonClick());
        }
    }

    public void onActionClicked() {
        // The count is incremented first so that the second click already satisfies the two-click
        // rule.
        clickCount++;
        setActionClickable(shouldShowAdAction());
    }

    private void copyToClipboard(String text) {
        ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("text", text));
        Toast.makeText(this, "Copied!", Toast.LENGTH_LONG).show();
    }

    public void applyAdLayout(AdResponse ad, float density) {
        CardView cardView = findViewById(R.id.card_view);
        LinearLayout mainContainer = findViewById(R.id.calc_container);

        // Sized ads get fixed scaled margins. Other ads wait for a layout pass so the card can be
        // sized from the measured container.
        if (ad.hasSize()) {
            setViewMargins(mainContainer, ad.getMargin(), density);
        } else {
            mainContainer.getViewTreeObserver().addOnGlobalLayoutListener(new CardSizeLayoutListener(this, mainContainer, ad, density, cardView));
        }
    }

    public void setCardRadius(float cardRadius) {
        ((CardView) findViewById(R.id.card_view)).setRadius(cardRadius);
    }
}
