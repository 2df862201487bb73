/*
 * RelativeLayout that shows an HTML ad in a WebView. The setters store the ad response, config,
 * settings and uuid; show then builds a fresh WebView, loads the markup into the card, wires the
 * close and info buttons and makes the banner visible. The view starts GONE. It registers on the
 * default EventBus while attached and posts attach, URL and close events tagged with its uuid. The
 * uuid and response should therefore be set before attachment, and all setters before show.
 */
package dortanex.tech.dsp.presentation.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import dortanex.tech.BannerSettings;
import dortanex.tech.dsp.AdConfig;
import dortanex.tech.dsp.AdResponse;
import dortanex.tech.dsp.AdWebViewClient;
import dortanex.tech.dsp.R;

public class DortanexBannerView extends RelativeLayout {

    private WebView webView;
    /**
     * Default settings from the builder apply until setBannerSettings replaces them, and they
     * decide whether a close button appears.
     */
    private BannerSettings bannerSettings = BannerSettings.builder().build();
    private AdResponse adResponse;
    private String uuid;
    private AdConfig adConfig;

    public DortanexBannerView(@NonNull Context context) {
        super(context);
        init(context, null);
    }

    /**
     * Each call creates a new WebView that fills its parent, is configured by ViewHelpers, and
     * routes link loads back to handleWebViewUrl through a BannerWebViewClient.
     */
    private WebView createWebView(final Context context) {
        final WebView webView = new WebView(context);
        RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        webView.setLayoutParams(webViewParams);
        ViewHelpers.WebViewSetup.configure(webView);
        webView.setWebViewClient(createWebViewClient());
        return webView;
    }

    private void init(Context context, final AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.banner_layout, this, true);
        // Hidden until show has content to display.
        setVisibility(View.GONE);
    }

    private void setAdvertTitle() {
        // Without a config the title keeps the text from the layout.
        if(adConfig == null) {
            return;
        }
        TextView advertTitle = findViewById(R.id.advert_title);

        // Only the locale "en" gets the English label; any other locale, including null, gets the
        // Russian one.
        if(Objects.equals(adConfig.locale, "en")) {
            advertTitle.setText(R.string.advert_en);
        }else {
            advertTitle.setText(R.string.advert_ru);
        }
    }

    public void closeView() {
        // Posted to the main looper so closeView can be called from any thread. The close event is
        // sent before the view is hidden.
        new Handler(Looper.getMainLooper()).post(() -> {
            EventBus.getDefault().post(new CloseEvent(uuid));
            // Going GONE triggers onVisibilityChanged, which blanks the ad page.
            setVisibility(View.GONE);
        });
    }

    public AdWebViewClient createWebViewClient() {
        return new BannerWebViewClient(this);
    }

    public boolean handleWebViewUrl(WebView view, String url) {
        // The event is posted before the URL is opened. openUrl's result tells the WebView whether
        // it should still load the URL itself.
        EventBus.getDefault().post(new WebViewUrlEvent(uuid, adResponse));
        return ViewHelpers.DeviceUtils.openUrl(getContext(), url);
    }

    @Subscribe
    public void onSetViewEvent(SetViewEvent event) {

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is paired with the unregister on detach. The attach event then carries the
        // uuid and response as they are at that moment, and null if they are set later.
        EventBus.getDefault().register(this);
        EventBus.getDefault().post(new BannerAttachedEvent(uuid, adResponse));
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // GONE, whether set here or on an ancestor, loads a blank page so the ad stops. INVISIBLE
        // keeps the page running.
        if(webView != null && visibility == View.GONE) {
            webView.loadUrl("about:blank");
        }
    }

    public void setAdConfig(AdConfig adConfig) {
        this.adConfig = adConfig;
    }

    public void setAdResponse(AdResponse adResponse) {
        this.adResponse = adResponse;
    }

    public void  setBannerSettings(BannerSettings settings) {
        this.bannerSettings = settings;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Returns without changes when there is no response or no markup. The context supplies
     * drawables and must be a FragmentActivity for the info sheet to open.
     */
    public void show(final Context context) {
        if (adResponse == null || adResponse.getMarkup() == null) {
            return;
        }
        WebView newWebView = createWebView(context);
        CardView cardView = findViewById(R.id.container);
        CircleActionButton actionBtn = findViewById(R.id.action_button);

        Button btnInfo = findViewById(R.id.info_button);

        // The close button's ring is the ProgressBar inside CircleActionButton's layout.
        ProgressBar progressBar = actionBtn.findViewById(R.id.action_progress_bar);
        // A second show replaces the page: the earlier WebView leaves the card and is destroyed.
        if (this.webView != null) {
            cardView.removeView(this.webView);
            this.webView.destroy();
        }
        this.webView = newWebView;
        setAdvertTitle();
        cardView.addView(webView);
        // The markup is loaded as text/html against a fixed base URL, which sets the page's origin
        // and resolves its relative links.
        webView.loadDataWithBaseURL("https://ads.example/ad", adResponse.getMarkup(), "text/html", null, null);
        if (bannerSettings.isShowCloseButton()) {
            actionBtn.setVisibility(VISIBLE);
            // The close button keeps its 8 dp size on a 10 dp container, and its ring uses the 1
            // dp progress drawable.
            actionBtn.applySizeWithPadding(8, 2);
            progressBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.circular_progress_bar_1dp));
            actionBtn.setOnClickListener(v -> {
                closeView();
            });
        } else {
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            actionBtn.setVisibility(INVISIBLE);
        }
        // The listener is replaced on each show. A click does nothing when the context is not a
        // FragmentActivity.
        btnInfo.setOnClickListener((View v) -> {
            if(context instanceof FragmentActivity) {
                FragmentActivity activity = (FragmentActivity) context;
                BottomSheetDialogFragment fragment = new InfoBottomSheetFragment(adConfig);
                fragment.show(activity.getSupportFragmentManager(), fragment.getTag());
            }
        });

        // Made visible last, once the page and buttons are in place.
        setVisibility(View.VISIBLE);
    }

    public DortanexBannerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DortanexBannerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }
}
