/*
 * Turns a list of InfoListItem into list rows. Each row is a TextView whose label, leading icon
 * and click action come from its item, and the row's position doubles as its ID.
 */
package dortanex.tech.dsp;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each InfoListItem as a row with its icon before the label; a tap runs the item's action.
 */
public final class InfoListAdapter extends BaseAdapter {
    private final Context context;
    private final List<InfoListItem> items;

    public InfoListAdapter(Context context, List<InfoListItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A convert view is reused only when it is a TextView; otherwise a new row is built. Every
        // field is then reset, because a reused row still holds the previous item's text, icon and
        // listener.
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        InfoListItem item = items.get(position);
        // This is 16 dp in pixels, truncated: at density 2.0 it is 32 px. It is used for all four
        // sides and for the gap between icon and text.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setCompoundDrawablePadding(padding);
        row.setText(item.title);
        row.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
        row.setOnClickListener(item.onClickListener);
        return row;
    }
}
