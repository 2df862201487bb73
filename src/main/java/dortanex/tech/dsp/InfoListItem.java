package dortanex.tech.dsp;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One row of the banner's info sheet: a label with an icon and what a tap does.
 */
public final class InfoListItem {
    public final String title;
    public final Drawable icon;
    public final View.OnClickListener onClickListener;

    /**
     * Fields are stored without checks. A null icon leaves the row with no drawable.
     */
    public InfoListItem(String title, Drawable icon, View.OnClickListener onClickListener) {
        this.title = title;
        this.icon = icon;
        this.onClickListener = onClickListener;
    }
}
