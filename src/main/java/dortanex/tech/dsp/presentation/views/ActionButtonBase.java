/*
 * Abstract ConstraintLayout base for the action buttons. Each constructor calls the subclass's
 * init right after the super constructor, and init must inflate a layout that contains a child
 * with id action_btn, because click settings are forwarded to that child. Subclasses define how
 * setProgress shows a value.
 */
package dortanex.tech.dsp.presentation.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import dortanex.tech.dsp.R;

public abstract class ActionButtonBase extends ConstraintLayout {



    /**
     * init runs here, before the subclass's field initializers. A subclass field that init assigns
     * must therefore have no initializer, or the initializer would overwrite the value afterwards.
     */
    public ActionButtonBase(@NonNull Context context) {
        super(context);
        init(context, null);
    }

    public abstract void init(Context context, AttributeSet attrs);

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        View actionBtn = findViewById(R.id.action_btn);
        // Both this layout and the inner button change together, so the whole control is enabled
        // or disabled at once.
        actionBtn.setClickable(clickable);
    }

    @Override
    public void setOnClickListener(@Nullable final View.OnClickListener l) {
        // super is not called, so the listener is attached only to action_btn, and clicks
        // elsewhere in this layout do not reach it.
        View actionBtn = findViewById(R.id.action_btn);
        actionBtn.setOnClickListener(l);
    }

    public abstract void setProgress(int progress);

    public ActionButtonBase(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ActionButtonBase(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }
}
