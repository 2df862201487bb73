/*
 * Drives the Madex SDK and its MAX adapter under Robolectric against StandInAdServer, printing
 * each callback and state as a transcript. Listeners of every kind are proxies from printing,
 * which append a line such as "app onInterstitialShown inter-1" to callbacks. pump advances the
 * main looper until such a line, a server hit or a flag appears. The test plays the player page
 * itself through the JsBridge objects RecordingWebView collects, and builds ad screens from the
 * intents the SDK starts. run uses the app-facing Madex API first, then its own units through
 * MadexMediationAdapter.
 */
package dortanex.tech;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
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
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import dortanex.tech.core.AdPayload;
import dortanex.tech.core.BannerListener;
import dortanex.tech.core.InitializationListener;
import dortanex.tech.core.InterstitialListener;
import dortanex.tech.core.RewardedListener;
import dortanex.tech.core.mediation.WaterfallAdapterManager;
import dortanex.tech.dsp.R;
import dortanex.tech.dsp.presentation.ads.JsBridge;
import dortanex.tech.madex.Madex;
import dortanex.tech.madex.networks.applovin.MadexMediationAdapter;

/**
 * Plays an app and the MAX host using the Madex SDK against the stand-in ad server, and the
 * player page's script where the SDK waits for it (Robolectric's WebView runs no script).
 * Run: mvn -B -o test -Dtest=MadexExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class MadexExample {
    /**
     * Every line that printing produces is recorded here. The list is copy-on-write because the
     * SDK may answer from its own threads while pump reads it.
     */
    private final List<String> callbacks = new CopyOnWriteArrayList<>();
    private StandInAdServer server;
    private AppCompatActivity activity;

    @Before
    public void startServer() throws Exception {
        // @Before gives each test a fresh server with two publisher keys and the ad units used
        // below. inter-empty, registered with a null type, is the placement loaded as the one
        // without an ad.
        server = StandInAdServer.start();
        server.addPublisher("madex-app-1");
        server.addPublisher("max-app-1");
        server.setVersions("{\"dortanex.tech.adapters.dortanex.DortanexAdapter\": {\"latest\": \"1.7.0\", \"min\": \"1.5.0\"}}");
        server.addUnit("inter-1", 1, "banner", 1);
        server.addUnit("inter-2", 1, "banner", 0);
        server.addUnit("rewarded-1", 3, "video", 0);
        server.addUnit("rewarded-2", 3, "video", 0);
        server.addUnit("banner-1", 2, "banner", 0);
        server.addUnit("banner-2", 2, "banner", 0);
        server.addUnit("max-inter", 1, "banner", 0);
        server.addUnit("max-rewarded", 3, "video", 0);
        server.addUnit("inter-empty", 1, null, 0);
        // setup takes the activity through create, start and resume, and it is the host for every
        // load and show below.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.shutdown();
    }

    @Test
    public void run() throws Exception {
        System.out.println("== App: Madex.initialize with a key");
        System.out.println("isInitialized before: " + Madex.isInitialized());
        initialize("madex-app-1");
        System.out.println("isInitialized: " + Madex.isInitialized() + ", with this key: " + Madex.isInitialized("madex-app-1"));
        System.out.println("sdk version: " + Madex.getSdkVersion());
        for (MediationAdapter a : WaterfallAdapterManager.getInstance().getAdapters()) {
            System.out.println("waterfall adapter: " + a.getShortName() + " " + a.getAdapterVersion());
        }
        Madex.setUserConsent(true);
        Madex.setMetaData("age", 21);
        Madex.enableDebug(true);
        System.out.println("hasUserConsent: " + Madex.hasUserConsent());
        System.out.println("canLoadAd(INTERSTITIAL, inter-1): " + Madex.canLoadAd(Madex.INTERSTITIAL, "inter-1")
                + ", isAdLoaded: " + Madex.isAdLoaded(Madex.INTERSTITIAL, "inter-1")
                + ", isAdLoading: " + Madex.isAdLoading(Madex.INTERSTITIAL, "inter-1"));

        System.out.println("== App: Madex.initialize with an empty key");
        // An empty key is tried after a successful one, and the listener prints whichever outcome
        // follows.
        initialize("");

        System.out.println("== App: load each format for two placements, and one the server has no ad for");
        // Every app listener is a printing proxy labelled app, so its callbacks read, for example,
        // app onInterstitialShown inter-1.
        Madex.setInterstitialListener(printing(InterstitialListener.class, "app"));
        Madex.setRewardedListener(printing(RewardedListener.class, "app"));
        Madex.setBannerListener(printing(BannerListener.class, "app"));
        Madex.setBannerCustomSettings(BannerSettings.builder().setShowCloseButton(true).build());
        // inter-1 is loaded last, and it is the placement the later showAd uses.
        for (String placement : new String[]{"inter-empty", "inter-2", "inter-1"}) {
            Madex.loadAd(activity, Madex.INTERSTITIAL, placement);
            Shadows.shadowOf(Looper.getMainLooper()).idle(); // the app returns to its main loop
        }
        for (String placement : new String[]{"banner-1", "banner-2"}) {
            Madex.loadAd(activity, Madex.BANNER, placement);
            Shadows.shadowOf(Looper.getMainLooper()).idle(); // the app returns to its main loop
        }
        // The list is cleared just before the rewarded loads, so the pages collected next are the
        // two that those loads create.
        RecordingWebView.bridges.clear();
        for (String placement : new String[]{"rewarded-1", "rewarded-2"}) {
            Madex.loadAd(activity, Madex.REWARDED, placement);
            Shadows.shadowOf(Looper.getMainLooper()).idle(); // the app returns to its main loop
        }
        List<JsBridge> appPlayers = playerPagesReportLoad(2);
        // There are seven loads in all (three interstitial, two banner, two rewarded), so the wait
        // needs at least seven callbacks.
        pump(() -> callbacks.size() >= 7);
        System.out.println("isAdLoaded(INTERSTITIAL, inter-1): " + Madex.isAdLoaded(Madex.INTERSTITIAL, "inter-1")
                + ", (REWARDED, rewarded-2): " + Madex.isAdLoaded(Madex.REWARDED, "rewarded-2")
                + ", (BANNER, banner-1): " + Madex.isAdLoaded(Madex.BANNER, "banner-1")
                + ", getBannerView(banner-1): " + (Madex.getBannerView("banner-1") != null));

        System.out.println("(the SDK's adapter keeps one ad per format: the last one loaded is shown)");
        System.out.println("== App: show the interstitial (two pages) and press through it");
        Madex.showAd(activity, Madex.INTERSTITIAL, "inter-1");
        // openedScreen consumes the start intent and builds the screen, since Robolectric only
        // records a startActivity call.
        Activity screen = openedScreen();
        pump(() -> callbacks.contains("app onInterstitialShown inter-1"));
        // Eleven seconds of main-looper clock pass before the tap, letting the screen's timers run
        // as they would while a user watches.
        pumpFor(11000);
        System.out.println("user taps the action button");
        screen.findViewById(R.id.action_btn).performClick();
        pump(() -> callbacks.contains("app onInterstitialClosed inter-1"));

        System.out.println("== App: show a rewarded video and watch it to the end");
        Madex.showAd(activity, Madex.REWARDED, "rewarded-2");
        openedScreen();
        pump(() -> callbacks.contains("app onRewardedShown rewarded-2"));
        // Every collected page receives each call. reportProgress(2.5, 5) marks half of a 5 s
        // video before reportComplete.
        playerPages(appPlayers, JsBridge::reportVideoStarted, "reportVideoStarted()");
        playerPages(appPlayers, bridge -> bridge.reportProgress(2.5f, 5f), "reportProgress(2.5, 5)");
        playerPages(appPlayers, JsBridge::reportComplete, "reportComplete()");
        pump(() -> callbacks.contains("app onRewardedClosed rewarded-2"));

        System.out.println("== App: show a banner, click it, open its info sheet, close it");
        Madex.showAd(activity, Madex.BANNER, "banner-2");
        pump(() -> callbacks.contains("app onBannerImpression banner-2"));
        View banner = Madex.getBannerView("banner-2");
        // The WebView is searched for anywhere under the banner view, depth first.
        WebView page = findWebView(banner);
        System.out.println("user taps a link in the banner");
        // Calling the client's shouldOverrideUrlLoading with an advertiser link plays the tap, and
        // the wait is for the server to have served /track/click.
        Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://advertiser.example/offer");
        pump(() -> server.served().contains("/track/click"));
        // getNextStartedActivity consumes the next recorded intent, which here is the one the link
        // tap started.
        Intent opened = Shadows.shadowOf(activity).getNextStartedActivity();
        System.out.println("opened " + opened.getAction() + " " + opened.getData() + ", click tracked: " + server.served().contains("/track/click"));
        banner.findViewById(R.id.info_button).performClick();
        // The info sheet counts as opened once the support fragment manager holds any fragment.
        pump(() -> !activity.getSupportFragmentManager().getFragments().isEmpty());
        System.out.println("info sheet: " + activity.getSupportFragmentManager().getFragments());
        banner.findViewById(R.id.action_btn).performClick();
        pump(() -> callbacks.contains("app onBannerClosed banner-2"));
        // banner-1 was loaded but never shown; its destruction is checked through getBannerView.
        Madex.destroyAd(Madex.BANNER, "banner-1");
        System.out.println("destroyed banner-1, getBannerView(banner-1): " + Madex.getBannerView("banner-1"));

        System.out.println("== MAX: MadexMediationAdapter.initialize with app_id");
        MadexMediationAdapter adapter = new MadexMediationAdapter(AppLovinSdk.getInstance(activity));
        System.out.println("adapter version " + adapter.getAdapterVersion() + ", sdk version " + adapter.getSdkVersion());
        // This local Bundle hides the server field for the rest of run. From here on, server means
        // the MAX server parameters, and the ad server would need this.server.
        Bundle server = new Bundle();
        server.putString("app_id", "max-app-1");
        Bundle custom = new Bundle();
        custom.putBoolean("DEBUG", false);
        maxInitialize(adapter, server, custom);

        System.out.println("== MAX: load interstitial and rewarded");
        // Both lists are cleared, so the wait for two callbacks counts only the MAX loads, and the
        // one page collected is the rewarded player.
        callbacks.clear();
        RecordingWebView.bridges.clear();
        adapter.loadInterstitialAd(responseParameters("max-inter"), activity, printing(MaxInterstitialAdapterListener.class, "MAX"));
        adapter.loadRewardedAd(responseParameters("max-rewarded"), activity, printing(MaxRewardedAdapterListener.class, "MAX"));
        List<JsBridge> maxPlayers = playerPagesReportLoad(1);
        pump(() -> callbacks.size() >= 2);

        System.out.println("== MAX: show interstitial, then rewarded to the reward");
        // This listener is kept for the show with nothing loaded at the end.
        MaxInterstitialAdapterListener maxInterstitial = printing(MaxInterstitialAdapterListener.class, "MAX");
        adapter.showInterstitialAd(responseParameters("max-inter"), activity, maxInterstitial);
        Activity maxScreen = openedScreen();
        pump(() -> callbacks.contains("MAX onInterstitialAdDisplayed"));
        // Six seconds of main-looper clock pass before the action button is tapped.
        pumpFor(6000);
        maxScreen.findViewById(R.id.action_btn).performClick();
        pump(() -> callbacks.contains("MAX onInterstitialAdHidden"));
        adapter.showRewardedAd(responseParameters("max-rewarded"), activity, printing(MaxRewardedAdapterListener.class, "MAX"));
        openedScreen();
        pump(() -> callbacks.contains("MAX onRewardedAdDisplayed"));
        playerPages(maxPlayers, JsBridge::reportVideoStarted, "reportVideoStarted()");
        playerPages(maxPlayers, JsBridge::reportComplete, "reportComplete()");
        pump(() -> callbacks.contains("MAX onRewardedAdHidden"));
        System.out.println("== MAX: show with nothing loaded");
        // Nothing waits on this call. It shows max-inter again after its ad was already shown, and
        // the listener prints whatever it reports.
        adapter.showInterstitialAd(responseParameters("max-inter"), activity, maxInterstitial);

        System.out.println("== MAX: MadexMediationAdapter.initialize without app_id");
        // The empty Bundles carry no app_id, so the completion printout shows how the adapter
        // initializes without one.
        maxInitialize(adapter, new Bundle(), new Bundle());
    }

    /** The player page's script: the pages made since the loads began report their video loaded. */
    private List<JsBridge> playerPagesReportLoad(int pages) throws InterruptedException {
        // Waits for at least the given number of pages, then reports load on every collected page,
        // extra ones included. It iterates a copy, so pages added meanwhile do not disturb the
        // loop.
        pump(() -> RecordingWebView.bridges.size() >= pages);
        List<JsBridge> loaded = new ArrayList<>();
        for (Object bridge : new ArrayList<>(RecordingWebView.bridges)) {
            System.out.println("player page: video markup of " + ((JsBridge) bridge).getAdMarkup().length() + " chars -> reportLoad()");
            ((JsBridge) bridge).reportLoad();
            loaded.add((JsBridge) bridge);
        }
        return loaded;
    }

    /** The player page's script on the given pages: only the page on screen has a player bound. */
    private void playerPages(List<JsBridge> pages, java.util.function.Consumer<JsBridge> call, String what) {
        System.out.println("player page: " + what);
        for (JsBridge bridge : pages) {
            call.accept(bridge);
        }
    }

    /** The ad screen the SDK started from the app's activity, created as Android would. */
    private Activity openedScreen() throws Exception {
        // Takes the next recorded intent, which also consumes it. It then builds that intent's
        // component class with the intent, and setup runs create, start and resume.
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        System.out.println("screen opened: " + intent.getComponent().getShortClassName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static WebView findWebView(View view) {
        // Searches depth first over the children in order, returning the first WebView found, or
        // null when there is none.
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A listener that prints each callback with its placement or error. */
    private <T> T printing(Class<T> type, String who) {
        // Proxy passes null args for methods without parameters, which the loop handles. AdPayload
        // arguments print their placement name, AdException prints its code, and anything else
        // prints its string form. Each line is printed and kept in callbacks, and null is returned
        // for the void callbacks.
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            StringBuilder line = new StringBuilder(who + " " + method.getName());
            for (Object arg : args == null ? new Object[0] : args) {
                line.append(' ').append(arg instanceof AdPayload ? ((AdPayload) arg).getPlacementName()
                        : arg instanceof AdException ? "code=" + ((AdException) arg).getCode() : arg);
            }
            System.out.println(line);
            callbacks.add(line.toString());
            return null;
        }));
    }

    private static MaxAdapterResponseParameters responseParameters(String placement) {
        // Only getThirdPartyAdPlacementId is answered; every other method returns null.
        return (MaxAdapterResponseParameters) Proxy.newProxyInstance(MadexExample.class.getClassLoader(),
                new Class<?>[]{MaxAdapterResponseParameters.class},
                (proxy, method, args) -> method.getName().equals("getThirdPartyAdPlacementId") ? placement : null);
    }

    private void initialize(String key) throws InterruptedException {
        // A one-element array lets the anonymous listener set the flag, because captured locals
        // must be effectively final. Success and failure both set it, so pump returns either way.
        boolean[] done = new boolean[1];
        Madex.initialize(key, new InitializationListener() {
            @Override
            public void onInitializeSuccess() {
                System.out.println("onInitializeSuccess");
                done[0] = true;
            }

            @Override
            public void onInitializeFailed(AdException error) {
                System.out.println("onInitializeFailed code=" + error.getCode() + " " + error.toJSONString());
                done[0] = true;
            }
        });
        pump(() -> done[0]);
    }

    private void maxInitialize(MadexMediationAdapter adapter, Bundle server, Bundle custom) throws InterruptedException {
        // The proxy answers the server and custom Bundles, consent as true and testing as false;
        // other getters return null.
        MaxAdapterInitializationParameters params = (MaxAdapterInitializationParameters) Proxy.newProxyInstance(
                MadexExample.class.getClassLoader(), new Class<?>[]{MaxAdapterInitializationParameters.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getServerParameters": return server;
                        case "getCustomParameters": return custom;
                        case "hasUserConsent": return Boolean.TRUE;
                        case "isTesting": return false;
                        default: return null;
                    }
                });
        boolean[] done = new boolean[1];
        adapter.initialize(params, activity, (status, message) -> {
            System.out.println("MAX onCompletion " + status + " " + message);
            done[0] = true;
        });
        pump(() -> done[0]);
    }

    /**
     * Runs the main thread, its clock included (the screens' timers), until the condition holds;
     * the SDK also answers from its own threads.
     */
    private static void pump(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 20 s of wall time. Once it passes, pump returns whether or not the
        // condition holds, with no signal to the caller.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each turn advances the main looper's clock by 100 ms, running due tasks and timers.
            // It then sleeps 10 ms of real time so the SDK's own threads can make progress.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** Lets the given time pass on the main thread's clock, as a user watching the screen. */
    private static void pumpFor(long millis) {
        // Integer division gives whole seconds: 11000 prints as 11 s and 6000 as 6 s.
        System.out.println("(" + millis / 1000 + " s pass)");
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
