package dortanex.tech;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The app-side holder a network's banner view is added to.
 */
public class BannerView extends FrameLayout {
    public BannerView(Context context) {
        super(context);
    }

    /**
     * The AttributeSet constructor lets the view be declared in an XML layout and found by its ID.
     */
    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
