/*
 * These Robolectric tests cover showing ads: the interstitial and rewarded screens, which start as
 * separate activities, banners, URL handling in the ad page, and the info sheet. Each test starts
 * from a reset SDK, a fresh StandInAdServer with three units, an AppCompatActivity host, and
 * recording proxies installed for all three listener types. A test loads an ad, waits with await,
 * shows it, and then uses startedScreen to build the activity that the host launched. await
 * advances the main looper's clock by 100 ms per round, so screen timers move forward while the
 * test waits. The events list is the single record compared at the end of each test.
 */
package dortanex.tech.adapters.dortanex;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.sdk.AppLovinSdk;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import dortanex.tech.AdException;
import dortanex.tech.BannerSettings;
import dortanex.tech.InterstitialAdapterListener;
import dortanex.tech.RecordingWebView;
import dortanex.tech.StandInAdServer;
import dortanex.tech.core.AdPayload;
import dortanex.tech.core.BannerListener;
import dortanex.tech.core.InterstitialListener;
import dortanex.tech.core.RewardedListener;
import dortanex.tech.dsp.AdConfig;
import dortanex.tech.dsp.AdResponse;
import dortanex.tech.dsp.R;
import dortanex.tech.dsp.presentation.activities.InterstitialAdActivity;
import dortanex.tech.dsp.presentation.activities.RewardedAdActivity;
import dortanex.tech.dsp.presentation.ads.JsBridge;
import dortanex.tech.dsp.presentation.ads.WebViewAdRenderer;
import dortanex.tech.dsp.presentation.views.DortanexBannerView;
import dortanex.tech.dsp.presentation.views.InfoBottomSheetFragment;
import dortanex.tech.madex.Madex;
import dortanex.tech.madex.networks.applovin.MadexMediationAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class DspShowTest {
    /**
     * Appended by proxy listeners and read by await lambdas; a copy-on-write list keeps these
     * reads and appends from throwing ConcurrentModificationException.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private StandInAdServer server;
    private AppCompatActivity activity;

    @Before
    public void setUp() throws Exception {
        StandInAdServer.resetSdk();
        server = StandInAdServer.start();
        server.addPublisher("app-1");
        server.addUnit("inter", 1, "banner", 1);
        // Unlike DspLoadTest, "video" here produces two player bridges before it loads, as
        // rewardedShowsAndRewards shows.
        server.addUnit("video", 3, "video", 1);
        server.addUnit("banner", 2, "banner", 0);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        assertEquals("success", StandInAdServer.initialize("app-1"));
        Madex.setInterstitialListener(recording(InterstitialListener.class));
        Madex.setRewardedListener(recording(RewardedListener.class));
        Madex.setBannerListener(recording(BannerListener.class));
    }

    @After
    public void tearDown() {
        server.shutdown();
    }

    /**
     * Builds a listener of any type that records the method name. For two-argument callbacks it
     * treats the second argument as an AdException and appends its code, giving for example
     * "onRewardedShowFailed 1".
     */
    private <T> T recording(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> events.add(method.getName() + (args.length > 1 ? " " + ((AdException) args[1]).getCode() : ""))));
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // The screens' timers run on the main looper's clock.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            // The 10 ms real sleep gives the server threads time to answer between looper rounds.
            Thread.sleep(10);
        }
    }

    /**
     * Takes and consumes the host's next started Intent and checks that it targets the expected
     * screen. It then builds that screen from the same Intent, so the screen sees the extras the
     * SDK put in it.
     */
    private <A extends Activity> ActivityController<A> startedScreen(Class<A> type) {
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    @Test
    public void interstitialShowsAndCloses() throws Exception {
        Madex.loadAd(activity, Madex.INTERSTITIAL, "inter");
        await(() -> events.contains("onInterstitialLoaded"));

        Madex.showAd(activity, Madex.INTERSTITIAL, "inter");
        InterstitialAdActivity screen = startedScreen(InterstitialAdActivity.class).get();
        await(() -> events.contains("onInterstitialShown"));
        WebView page = ((InterstitialAdActivity) screen).getCurrentWebView();
        // Calling the client's URL hook with an advertiser address stands for a click. The test
        // expects a click-tracking request and an outgoing Intent carrying that address.
        Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://advertiser.example/");
        await(() -> server.served().contains("/track/click"));
        assertEquals("https://advertiser.example/", Shadows.shadowOf(screen).getNextStartedActivity().getDataString());
        // Advancing the looper clock by 12 seconds lets the screen's timers fire before the action
        // button is clicked, so the click closes the screen.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(12));
        screen.findViewById(R.id.action_btn).performClick();
        await(() -> events.contains("onInterstitialClosed"));

        assertEquals(List.of("onInterstitialLoaded", "onInterstitialShown", "onInterstitialClosed"), events);
        // A shown interstitial must also have sent an impression request.
        assertTrue(server.served().stream().anyMatch(p -> p.equals("/track/impression")));
    }

    @Test
    public void interstitialTimersGoOnAfterAPauseWithoutStop() throws Exception {
        Madex.loadAd(activity, Madex.INTERSTITIAL, "inter");
        await(() -> events.contains("onInterstitialLoaded"));

        Madex.showAd(activity, Madex.INTERSTITIAL, "inter");
        ActivityController<InterstitialAdActivity> screen = startedScreen(InterstitialAdActivity.class);
        await(() -> events.contains("onInterstitialShown"));
        // A dialog over the screen pauses it without stopping it.
        screen.pause().resume();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(12));
        screen.get().findViewById(R.id.action_btn).performClick();
        await(() -> events.contains("onInterstitialClosed"));

        assertEquals(List.of("onInterstitialLoaded", "onInterstitialShown", "onInterstitialClosed"), events);
    }

    @Test
    public void adPageOpensOnlyWebAddressesItself() throws Exception {
        // The renderer is built directly from a markup URL, without any server.
        WebViewAdRenderer renderer = new WebViewAdRenderer(new AdResponse(new JSONObject().put("markup", "https://ads.example/creative")), "inter");
        WebView page = new WebView(activity);

        // A file address is consumed and nothing is loaded into the page.
        assertTrue(renderer.createWebViewClient().shouldOverrideUrlLoading(page, "file:///data/data/app/shared_prefs/app.xml"));
        assertNull(Shadows.shadowOf(page).getLastLoadedUrl());
        // A web address is also consumed, but the renderer loads it into the same page itself.
        assertTrue(renderer.createWebViewClient().shouldOverrideUrlLoading(page, "https://ads.example/next"));
        assertEquals("https://ads.example/next", Shadows.shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void rewardedShowsAndRewards() throws Exception {
        RecordingWebView.bridges.clear();
        Madex.loadAd(activity, Madex.REWARDED, "video");
        // The first bridge has to report a load before the second one appears, and both must
        // report before onRewardedLoaded.
        await(() -> RecordingWebView.bridges.size() == 1);
        ((JsBridge) RecordingWebView.bridges.get(0)).reportLoad();
        await(() -> RecordingWebView.bridges.size() == 2);
        ((JsBridge) RecordingWebView.bridges.get(1)).reportLoad();
        await(() -> events.contains("onRewardedLoaded"));

        Madex.showAd(activity, Madex.REWARDED, "video");
        startedScreen(RewardedAdActivity.class);
        await(() -> events.contains("onRewardedShown"));
        JsBridge first = (JsBridge) RecordingWebView.bridges.get(0);
        // The first player reports start and completion; the expected list puts
        // onRewardedVideoCompleted and onUserRewarded after the start and before the close.
        first.reportVideoStarted();
        first.reportComplete();
        await(() -> events.contains("onRewardedVideoStarted"));
        JsBridge last = (JsBridge) RecordingWebView.bridges.get(1);
        // Completion on the second bridge leads to onRewardedClosed.
        last.reportComplete();
        await(() -> events.contains("onRewardedClosed"));

        assertEquals(List.of("onRewardedLoaded", "onRewardedShown", "onRewardedVideoStarted",
                "onRewardedVideoCompleted", "onUserRewarded", "onRewardedClosed"), events);
    }

    @Test
    public void rewardedPlayerErrorIsAShowFailure() throws Exception {
        // This unit yields a single player bridge, as the await below expects.
        server.addUnit("single-video", 3, "video", 0);
        RecordingWebView.bridges.clear();
        Madex.loadAd(activity, Madex.REWARDED, "single-video");
        await(() -> RecordingWebView.bridges.size() == 1);
        JsBridge player = (JsBridge) RecordingWebView.bridges.get(0);
        player.reportLoad();
        await(() -> events.contains("onRewardedLoaded"));

        Madex.showAd(activity, Madex.REWARDED, "single-video");
        startedScreen(RewardedAdActivity.class);
        await(() -> events.contains("onRewardedShown"));
        // A player error after the ad is shown must be reported as a show failure with code 1,
        // followed by a close.
        player.reportError("decode error");
        await(() -> events.contains("onRewardedClosed"));

        assertEquals(List.of("onRewardedLoaded", "onRewardedShown", "onRewardedShowFailed 1", "onRewardedClosed"), events);
    }

    @Test
    public void showWithNothingLoadedFails() {
        MadexMediationAdapter adapter = new MadexMediationAdapter(AppLovinSdk.getInstance(activity));
        MaxAdapterResponseParameters params = (MaxAdapterResponseParameters) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MaxAdapterResponseParameters.class}, (proxy, method, args) -> "inter");
        MaxInterstitialAdapterListener max = (MaxInterstitialAdapterListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MaxInterstitialAdapterListener.class}, (proxy, method, args) -> events.add(method.getName() + " " + args[0]));
        // Both show calls report their failures synchronously, which is why this test needs no
        // await.
        adapter.showInterstitialAd(params, activity, max);

        // Showing with null as the second argument must call onAdShowFailed with code 1.
        new DortanexAdapter().showInterstitial(activity, null, (InterstitialAdapterListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{InterstitialAdapterListener.class}, (proxy, method, args) -> events.add(method.getName() + " " + ((AdException) args[0]).getCode())));

        assertEquals(List.of("onInterstitialAdDisplayFailed " + MaxAdapterError.INTERNAL_ERROR, "onAdShowFailed 1"), events);
    }

    @Test
    public void bannerShowsAndCloses() throws Exception {
        // Enabling the close button makes the banner contain the action_btn view used below.
        Madex.setBannerCustomSettings(BannerSettings.builder().setShowCloseButton(true).build());
        Madex.loadAd(activity, Madex.BANNER, "banner");
        await(() -> events.contains("onBannerLoaded"));

        Madex.showAd(activity, Madex.BANNER, "banner");
        await(() -> events.contains("onBannerImpression"));
        View close = Madex.getBannerView("banner").findViewById(R.id.action_btn);
        close.performClick();
        await(() -> events.contains("onBannerClosed"));
        // Destroying and loading again in one turn of the main loop keeps the new banner.
        Madex.destroyAd(Madex.BANNER, "banner");
        Madex.loadAd(activity, Madex.BANNER, "banner");
        // Five events means the second load added one more onBannerLoaded after the first four.
        await(() -> events.size() == 5);
        Madex.showAd(activity, Madex.BANNER, "banner");
        // Seven events adds onBannerShown and onBannerImpression for the new banner.
        await(() -> events.size() == 7);

        assertEquals(List.of("onBannerLoaded", "onBannerShown", "onBannerImpression", "onBannerClosed",
                "onBannerLoaded", "onBannerShown", "onBannerImpression"), events);
    }

    @Test
    public void bannerShownAgainKeepsOnePage() throws Exception {
        DortanexBannerView banner = new DortanexBannerView(activity);
        banner.setAdResponse(new AdResponse(new JSONObject().put("markup", "<p>ad</p>")));
        banner.show(activity);
        // Showing twice must replace the page rather than add a second one to the container.
        banner.show(activity);

        assertEquals(1, ((ViewGroup) banner.findViewById(R.id.container)).getChildCount());
    }

    @Test
    public void infoSheetWithoutLocaleSurvivesRecreation() {
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        new InfoBottomSheetFragment(new AdConfig("app-1", "banner", "https://advertiser.example/about", "", "android", false, null))
                .show(host.get().getSupportFragmentManager(), "info");
        // Idling commits the show transaction, so the fragment exists before recreation.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        host.recreate();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        // After recreation the fragment manager restores the sheet under the tag "info". Its label
        // must still resolve to the advertisement_ru string.
        TextView label = host.get().getSupportFragmentManager().findFragmentByTag("info").requireView().findViewById(R.id.textView1);
        assertEquals(host.get().getString(R.string.advertisement_ru), label.getText().toString());
    }
}
