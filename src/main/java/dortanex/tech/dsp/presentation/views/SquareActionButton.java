/*
 * Square action button that shows progress by clipping one layer of action_btn's background. init
 * inflates square_action_button_layout, and setProgress maps the clamped range 0 to 100 onto a
 * ClipDrawable level.
 */
package dortanex.tech.dsp.presentation.views;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;

import dortanex.tech.dsp.R;

public class SquareActionButton extends ActionButtonBase {

    public SquareActionButton(Context context) {
        super(context);
    }

    @Override
    public void init(Context context, AttributeSet attributeSet) {
        LayoutInflater.from(context).inflate(R.layout.square_action_button_layout, this, true);
    }

    @Override
    public void setProgress(int progress) {
        // Clamps to 0 to 100, so 130 becomes 100 and -20 becomes 0.
        progress = Math.max(0, Math.min(progress, 100));
        Button actionBtn = findViewById(R.id.action_btn);
        // The button's background must be a LayerDrawable whose progress_layer is a ClipDrawable;
        // otherwise the casts or the lookup fail.
        LayerDrawable bgDrawable = (LayerDrawable) actionBtn.getBackground();
        // Clip levels run from 0 to 10000, so progress 45 becomes level 4500 and shows 45 percent
        // of the layer.
        final Drawable progressDrawable = bgDrawable.findDrawableByLayerId(R.id.progress_layer);
        ((ClipDrawable) progressDrawable).setLevel(progress * 100);
    }

    public SquareActionButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public SquareActionButton(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }
}
