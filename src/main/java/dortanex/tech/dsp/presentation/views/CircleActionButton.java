package dortanex.tech.dsp.presentation.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import dortanex.tech.dsp.R;

/**
 * Round action button whose progress ring and overlay background appear only while progress is
 * nonzero.
 */
public class CircleActionButton extends ActionButtonBase {

    private Drawable overlayDrawable;

    public CircleActionButton(Context context) {
        super(context);
    }

    private void applySize(View view, int i, float f) {
        setViewWidth(view, i, f);
        setViewHeight(view, i, f);
    }

    private void setViewWidth(View view, int i, float f) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = ViewHelpers.DeviceUtils.dpToPx(i, f);
        view.setLayoutParams(layoutParams);
    }

    @Override
    public void init(Context context, AttributeSet attributeSet) {
        LayoutInflater.from(context).inflate(R.layout.circle_action_button_layout, this, true);
        overlayDrawable = ContextCompat.getDrawable(context, R.drawable.action_button_overlay);
    }

    /**
     * Adds a fixed 14 dp to the outer views: setButtonSize(40) gives a 54 dp root and container
     * around a 40 dp action_btn.
     */
    public void setButtonSize(int buttonSize) {
        applySizeWithPadding(buttonSize, 14);
    }

    @Override
    public void setProgress(int progress) {
        int clamped = Math.max(0, Math.min(progress, 100));
        ConstraintLayout container = findViewById(R.id.action_button_container);
        ProgressBar progressBar = findViewById(R.id.action_progress_bar);
        // This tests the raw value, so only exactly 0 hides the ring. The bar itself always
        // receives the value clamped to 0..100.
        if (progress == 0) {
            container.setBackground(null);
            progressBar.setVisibility(GONE);
        } else {
            container.setBackground(overlayDrawable);
            progressBar.setVisibility(VISIBLE);
        }
        progressBar.setProgress(clamped);
    }

    public CircleActionButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public CircleActionButton(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    /**
     * i sizes action_btn, and i + i2 sizes this view and its container, all square and in dp. For
     * example, (8, 2) gives 10 dp around 8 dp.
     */
    public void applySizeWithPadding(int i, int i2) {
        float f = getResources().getDisplayMetrics().density;
        int i3 = i2 + i;
        applySize(this, i3, f);
        applySize(findViewById(R.id.action_button_container), i3, f);
        applySize(findViewById(R.id.action_btn), i, f);
    }

    private void setViewHeight(View view, int i, float f) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = ViewHelpers.DeviceUtils.dpToPx(i, f);
        view.setLayoutParams(layoutParams);
    }
}
