/*
 * These Robolectric tests load ads through Madex and through the MAX mediation adapter against a
 * local StandInAdServer. Each test records listener callbacks as strings in one shared list and
 * then asserts on that list. Before every test the SDK is reset, a fresh server is set up with
 * publisher "app-1" and four units, an Activity is built, and the SDK is initialized with a
 * recording interstitial listener. Callbacks posted to the main looper run only when a test idles
 * it, so tests wait with await. The RecordingWebView shadow collects JS bridges so tests can fire
 * player events by hand.
 */
package dortanex.tech.adapters.dortanex;

import android.app.Activity;
import android.os.Looper;

import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.sdk.AppLovinSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import dortanex.tech.AdException;
import dortanex.tech.RecordingWebView;
import dortanex.tech.StandInAdServer;
import dortanex.tech.core.AdPayload;
import dortanex.tech.core.DefaultBannerListener;
import dortanex.tech.core.DefaultInterstitialListener;
import dortanex.tech.dsp.presentation.ads.JsBridge;
import dortanex.tech.madex.Madex;
import dortanex.tech.madex.networks.applovin.MadexMediationAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class DspLoadTest {
    /**
     * Listener callbacks and proxies append here while the await lambdas read it. A copy-on-write
     * list lets those reads and appends overlap without a ConcurrentModificationException.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private StandInAdServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Madex is used through static calls, so the SDK is reset before each test to keep state
        // from an earlier test out of this one.
        StandInAdServer.resetSdk();
        server = StandInAdServer.start();
        server.addPublisher("app-1");
        // Each unit gives tests a placement name to load. "empty" passes null as its third
        // argument and is the unit that fails with a no-fill answer in the tests below.
        server.addUnit("inter", 1, "banner", 1);
        server.addUnit("video", 3, "video", 0);
        server.addUnit("banner", 2, "banner", 0);
        server.addUnit("empty", 1, null, 0);
        // setup() moves the Activity through create, start and resume, so it is ready to host ads.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        initialize("app-1");
    }

    /**
     * Asserts that the SDK reports "success" for the key, then installs a listener that records
     * "loaded <placement>" or "failed <placement> <code> <requestID>".
     * failedLoadsMapTheServerAnswer calls this again after a reset, using a key the server does
     * not know.
     */
    private void initialize(String key) throws Exception {
        assertEquals("success", StandInAdServer.initialize(key));
        Madex.setInterstitialListener(new DefaultInterstitialListener() {
            @Override
            public void onInterstitialLoaded(AdPayload payload) {
                events.add("loaded " + payload.getPlacementName());
            }

            @Override
            public void onInterstitialLoadFail(AdPayload payload, AdException error) {
                // A missing requestID concatenates as "null", which produces entries such as
                // "failed down 1 null".
                events.add("failed " + payload.getPlacementName() + " " + error.getCode() + " " + error.getExternalInfo().get("requestID"));
            }
        });
    }

    @After
    public void tearDown() {
        server.shutdown();
    }

    /**
     * Polls for up to 20 seconds and returns silently on timeout, so the assertions that follow
     * report the failure. Each round runs the pending main-looper tasks, then sleeps 20 ms to give
     * the server time to answer.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void interstitialWithTwoCreativesLoads() throws Exception {
        Madex.loadAd(activity, Madex.INTERSTITIAL, "inter");
        // This is checked before any idling, so the loading flag must be set during the loadAd
        // call itself.
        assertTrue(Madex.isAdLoading(Madex.INTERSTITIAL, "inter"));
        await(() -> !events.isEmpty());

        assertEquals(List.of("loaded inter"), events);
        assertTrue(Madex.isAdLoaded(Madex.INTERSTITIAL, "inter"));
        // Counts only the ad requests the server answered; two are expected for the "inter" unit.
        assertEquals(2, server.served().stream().filter(p -> p.equals("/api/v1/ad")).count());
    }

    @Test
    public void appWithoutALabelStillLoads() throws Exception {
        // Clearing both the label resource and the plain label leaves the app with no name, which
        // the ad request must tolerate.
        activity.getApplicationInfo().labelRes = 0;
        activity.getApplicationInfo().nonLocalizedLabel = null;
        Madex.loadAd(activity, Madex.INTERSTITIAL, "inter");
        await(() -> !events.isEmpty());

        assertEquals(List.of("loaded inter"), events);
    }

    @Test
    public void rewardedVideoLoadsForMaxWhenThePlayerReportsLoad() throws Exception {
        MadexMediationAdapter adapter = new MadexMediationAdapter(AppLovinSdk.getInstance(activity));
        // The proxy answers "video" for the placement id and null for every other parameter
        // method.
        MaxAdapterResponseParameters params = (MaxAdapterResponseParameters) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MaxAdapterResponseParameters.class},
                (proxy, method, args) -> method.getName().equals("getThirdPartyAdPlacementId") ? "video" : null);
        // Records each MAX callback as its method name, followed by its first argument when there
        // is one.
        MaxRewardedAdapterListener max = (MaxRewardedAdapterListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MaxRewardedAdapterListener.class},
                (proxy, method, args) -> events.add(method.getName() + (args == null ? "" : " " + args[0])));

        // Clearing the list ensures that index 0 is the bridge created by this load.
        RecordingWebView.bridges.clear();
        adapter.loadRewardedAd(params, activity, max);
        await(() -> !RecordingWebView.bridges.isEmpty());
        ((JsBridge) RecordingWebView.bridges.get(0)).reportLoad();
        // The MAX load callback is expected only after the player bridge reports a load, not when
        // the server answers.
        await(() -> !events.isEmpty());

        assertEquals(List.of("onRewardedAdLoaded"), events);
    }

    @Test
    public void bannerLoads() throws Exception {
        Madex.setBannerListener(new DefaultBannerListener() {
            @Override
            public void onBannerLoaded(AdPayload payload) {
                events.add("banner loaded " + payload.getPlacementName());
            }
        });
        Madex.loadAd(activity, Madex.BANNER, "banner");
        await(() -> !events.isEmpty());

        assertEquals(List.of("banner loaded banner"), events);
        assertNotNull(Madex.getBannerView("banner"));
    }

    @Test
    public void bannerAnsweredBeforeTheMainThreadIdlesKeepsItsView() throws Exception {
        // The loop below sleeps on the test thread without idling the main looper, so the server's
        // answer arrives while main-thread tasks are still queued.
        Madex.loadAd(activity, Madex.BANNER, "banner");
        // The app's main thread stays busy while the ad server answers.
        long end = System.currentTimeMillis() + 2000;
        while (!server.served().contains("/api/v1/ad") && System.currentTimeMillis() < end) Thread.sleep(20);
        // The extra 500 ms lets the answer fully arrive before the main looper is allowed to run.
        Thread.sleep(500);
        await(() -> Madex.isAdLoaded(Madex.BANNER, "banner"));

        Madex.showAd(activity, Madex.BANNER, "banner");
        // The view must still hold exactly one child after the delayed handling.
        assertEquals(1, Madex.getBannerView("banner").getChildCount());
    }

    @Test
    public void failedLoadsMapTheServerAnswer() throws Exception {
        server.addUnit("down", 1, "down", 0);
        // Each await waits for one more event before the next load, so the three outcomes appear
        // in order.
        Madex.loadAd(activity, Madex.INTERSTITIAL, "empty");
        await(() -> events.size() == 1);
        Madex.loadAd(activity, Madex.INTERSTITIAL, "down");
        await(() -> events.size() == 2);
        // Resetting and initializing with an unknown key makes the third load fail with code 6 and
        // requestID "ad-3", while the "empty" load gives code 4 with "ad-1".
        StandInAdServer.resetSdk();
        initialize("unknown-app");
        Madex.loadAd(activity, Madex.INTERSTITIAL, "inter");
        await(() -> events.size() == 3);

        assertEquals(List.of("failed empty 4 ad-1", "failed down 1 null", "failed inter 6 ad-3"), events);
    }

    @Test
    public void maxGetsNoFillForAnEmptyUnit() throws Exception {
        MadexMediationAdapter adapter = new MadexMediationAdapter(AppLovinSdk.getInstance(activity));
        MaxAdapterResponseParameters params = (MaxAdapterResponseParameters) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MaxAdapterResponseParameters.class},
                (proxy, method, args) -> method.getName().equals("getThirdPartyAdPlacementId") ? "empty" : null);
        MaxInterstitialAdapterListener max = (MaxInterstitialAdapterListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MaxInterstitialAdapterListener.class},
                (proxy, method, args) -> events.add(method.getName() + (args == null ? "" : " " + args[0])));

        adapter.loadInterstitialAd(params, activity, max);
        await(() -> !events.isEmpty());

        // An empty unit must reach MAX as NO_FILL, not as a generic error.
        assertEquals(List.of("onInterstitialAdLoadFailed " + MaxAdapterError.NO_FILL), events);
    }
}
