/*
 * Bottom sheet with one row about the advertiser that opens the publisher URL, below a heading.
 * Text is English when the locale is "en" and Russian otherwise. It is built from an AdConfig, but
 * the URL and locale are also saved as arguments, so a sheet recreated through the no-argument
 * constructor rebuilds a partial config in onCreate. onStart opens the sheet fully expanded.
 */
package dortanex.tech.dsp.presentation.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import dortanex.tech.dsp.AdConfig;
import dortanex.tech.dsp.InfoListAdapter;
import dortanex.tech.dsp.InfoListItem;
import dortanex.tech.dsp.R;

public final class InfoBottomSheetFragment extends BottomSheetDialogFragment {
    /**
     * Null in a recreated sheet until onCreate fills it.
     */
    AdConfig config;

    /**
     * adConfig must be non-null, since its fields are read at once.
     */
    public InfoBottomSheetFragment(AdConfig adConfig) {
        this.config = adConfig;
        // The link and the locale are kept in the arguments too, for a sheet that the fragment
        // manager recreates through the constructor below.
        Bundle args = new Bundle();
        args.putString("publisherUrl", adConfig.publisherUrl);
        args.putString("locale", adConfig.locale);
        setArguments(args);
    }

    /**
     * Leaves config null. onCreate then needs arguments, because requireArguments throws when none
     * are set.
     */
    public InfoBottomSheetFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated sheet gets back only what it shows: the advertiser link and the locale.
        if (config == null) {
            Bundle args = requireArguments();
            // Only the publisher URL and locale carry data; the other constructor arguments are
            // null or false.
            config = new AdConfig(null, null, args.getString("publisherUrl"), null, null, false, args.getString("locale"));
        }
        // setStyle has to run before the dialog is created, which is why it sits in onCreate.
        int style = BottomSheetDialogFragment.STYLE_NORMAL;
        int theme = R.style.CustomBottomSheetDialogTheme;
        setStyle(style, theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.info_bottom_sheet_layout, container, false);
        Context maybeContext = getContext();
        // Without a context the bare layout is returned, with no list and the layout's own
        // heading.
        if (maybeContext == null) {
            return view;
        }
        final Context context = maybeContext;
        ListView listView = view.findViewById(R.id.listView1);
        List<InfoListItem> listViewItemList = new ArrayList<>();

        String aboutAdvertiser;

        if(Objects.equals(config.locale, "en")) {
            aboutAdvertiser = getString(R.string.about_the_advertiser_en);
        }else {
            aboutAdvertiser = getString(R.string.about_the_advertiser_ru);
        }

        // requireNonNull fails at once if the icon is missing. The row's click opens the publisher
        // URL with an ACTION_VIEW intent.
        listViewItemList.add(new InfoListItem(aboutAdvertiser, Objects.requireNonNull(ContextCompat.getDrawable(context, R.drawable.info)), row -> {
            Uri linkUri = Uri.parse(config.publisherUrl);
            Intent i = new Intent(Intent.ACTION_VIEW, linkUri);
            context.startActivity(i);
        }));
        listView.setAdapter(new InfoListAdapter(context, listViewItemList));
        TextView textView1 = view.findViewById(R.id.textView1);
        if(Objects.equals(config.locale, "en")) {
            textView1.setText(getString(R.string.advertisement_en));
        } else {
            textView1.setText(getString(R.string.advertisement_ru));
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog is null before it is created or when the fragment is not shown as a dialog.
        BottomSheetDialog dialog = (BottomSheetDialog) getDialog();
        if (dialog == null) {
            return;
        }
        FrameLayout bottomSheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            // Skipping the collapsed state means a downward drag hides the sheet instead of
            // stopping halfway, and the sheet starts fully open.
            behavior.setSkipCollapsed(true);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }
}
