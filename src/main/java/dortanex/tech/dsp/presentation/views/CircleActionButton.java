/*
 * Circular action button. init inflates circle_action_button_layout into this view and loads an
 * overlay drawable. applySizeWithPadding sets square dp sizes on this view, its container and the
 * inner button. setProgress shows a ProgressBar and puts the overlay behind it, or hides both when
 * progress is zero.
 */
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

public class CircleActionButton extends ActionButtonBase {

    /**
     * Assigned in init, which the base constructor calls before this class's field initializers
     * run. That is why the field has no initializer.
     */
    private Drawable overlayDrawable;

    public CircleActionButton(Context context) {
        super(context);
    }

    /**
     * Width and height get the same dp value, so the view ends up square.
     */
    private void applySize(View view, int sizeDp, float density) {
        setViewWidth(view, sizeDp, density);
        setViewHeight(view, sizeDp, density);
    }

    private void setViewWidth(View view, int sizeDp, float density) {
        // The view must already have layout params. Inflated children get them from XML, but this
        // view only gets them once it is added to a parent.
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = ViewHelpers.DeviceUtils.dpToPx(sizeDp, density);
        view.setLayoutParams(layoutParams);
    }

    @Override
    public void init(Context context, AttributeSet attributeSet) {
        LayoutInflater.from(context).inflate(R.layout.circle_action_button_layout, this, true);
        overlayDrawable = ContextCompat.getDrawable(context, R.drawable.action_button_overlay);
    }

    public void setButtonSize(int buttonSize) {
        // The padding is fixed at 14 dp. For example, setButtonSize(20) makes the button 20 dp and
        // this view and its container 34 dp.
        applySizeWithPadding(buttonSize, 14);
    }

    @Override
    public void setProgress(int progress) {
        // Clamps to the bar's 0 to 100 range, so 150 becomes 100 and -5 becomes 0.
        int clamped = Math.max(0, Math.min(progress, 100));
        ConstraintLayout container = findViewById(R.id.action_button_container);
        ProgressBar progressBar = findViewById(R.id.action_progress_bar);
        // Zero clears the overlay background and hides the bar. Any other value shows both.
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

    public CircleActionButton(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    /**
     * buttonSize sizes action_btn, and buttonSize + padding sizes this view and its container, all
     * square and in dp. For example, (8, 2) gives 10 dp around 8 dp.
     */
    public void applySizeWithPadding(int buttonSize, int padding) {
        // Density turns dp into pixels for each of the three views.
        float density = getResources().getDisplayMetrics().density;
        int outerSize = padding + buttonSize;
        applySize(this, outerSize, density);
        // The container gets the same outer size as this view, so the padding surrounds the button
        // on all sides.
        applySize(findViewById(R.id.action_button_container), outerSize, density);
        applySize(findViewById(R.id.action_btn), buttonSize, density);
    }

    private void setViewHeight(View view, int sizeDp, float density) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Mirrors setViewWidth for the height, with the same need for existing layout params.
        layoutParams.height = ViewHelpers.DeviceUtils.dpToPx(sizeDp, density);
        view.setLayoutParams(layoutParams);
    }
}
