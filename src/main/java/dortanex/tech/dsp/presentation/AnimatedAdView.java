/*
 * Keeps one shown flag, flips it on each toggle, and runs the fade over the platform's short
 * animation duration.
 */
package dortanex.tech.dsp.presentation;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * Fades a text in and out each time toggle is called.
 */
public final class AnimatedAdView {
    private final TextView textView;
    private final Context context;
    private boolean shown;

    public AnimatedAdView(TextView textView, Context context, boolean shown) {
        this.textView = textView;
        this.context = context;
        this.shown = shown;
    }

    public void toggle() {
        shown = !shown;
        if (shown) {
            // Alpha is set to zero before the view becomes visible, so it fades in instead of
            // flashing at full opacity.
            textView.setAlpha(0f);
            textView.setVisibility(View.VISIBLE);
            textView.animate().alpha(1f).setDuration(context.getResources().getInteger(android.R.integer.config_shortAnimTime));
        } else {
            // The view turns INVISIBLE only once the fade ends, so the fade can be seen and the
            // text keeps its layout space.
            textView.animate().alpha(0f).setDuration(context.getResources().getInteger(android.R.integer.config_shortAnimTime))
                    .withEndAction(() -> textView.setVisibility(View.INVISIBLE));
        }
    }
}
