/*
 * Sizes an ad's CardView after its LinearLayout is measured: on a global layout pass the listener
 * unregisters itself, converts the ad's dp size to pixels and clamps each side to the layout's
 * measured size.
 */
package dortanex.tech.dsp.presentation.activities;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import dortanex.tech.dsp.AdResponse;
import dortanex.tech.dsp.presentation.views.ViewHelpers;

public final class CardSizeLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final FullscreenAdActivity activity;
    final LinearLayout layout;
    final AdResponse adSize;
    final float density;
    final CardView card;

    public CardSizeLayoutListener(FullscreenAdActivity activity, LinearLayout layout, AdResponse adSize, float density, CardView card) {
        this.activity = activity;
        this.layout = layout;
        this.adSize = adSize;
        this.density = density;
        this.card = card;
    }

    @Override
    public void onGlobalLayout() {
        // Unregistering first makes the resize run once, since setLayoutParams requests another
        // layout pass that would call back again.
        layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        int adWidth = ViewHelpers.DeviceUtils.dpToPx(adSize.getWidth(), density);
        int adHeight = ViewHelpers.DeviceUtils.dpToPx(adSize.getHeight(), density);

        // Fit the card into the measured layout, never larger than the ad itself
        ViewGroup.LayoutParams layoutParams = card.getLayoutParams();
        // If the ad converts to 640 px and the layout measures 600 px, the card gets 600.
        layoutParams.width = Math.min(adWidth, layout.getMeasuredWidth());
        layoutParams.height = Math.min(adHeight, layout.getMeasuredHeight());
        card.setLayoutParams(layoutParams);
    }
}
