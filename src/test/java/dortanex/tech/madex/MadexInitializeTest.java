/*
 * These tests cover SDK initialization, both directly through StandInAdServer.initialize and
 * through the MAX mediation adapter. Each test starts from a reset SDK and a fresh server, and the
 * server is shut down afterwards. A successful initialize stores the key, registers the single
 * "core" adapter, and fetches the versions file. Failures report an AdException code and leave the
 * SDK uninitialized. maxInitialize turns the adapter's asynchronous completion callback into a
 * blocking result.
 */
package dortanex.tech.madex;

import android.app.Activity;
import android.os.Bundle;

import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.sdk.AppLovinSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import dortanex.tech.AdException;
import dortanex.tech.StandInAdServer;
import dortanex.tech.core.mediation.WaterfallAdapterManager;
import dortanex.tech.madex.networks.applovin.MadexMediationAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MadexInitializeTest {
    private StandInAdServer server;

    @Before
    public void setUp() throws Exception {
        StandInAdServer.resetSdk();
        server = StandInAdServer.start();
    }

    @After
    public void tearDown() {
        server.shutdown();
    }

    @Test
    public void initializeLoadsTheAdaptersAndStoresTheKey() throws Exception {
        assertFalse(Madex.isInitialized());
        // Before initialization no placement can load.
        assertFalse(Madex.canLoadAd(Madex.INTERSTITIAL, "p"));

        assertEquals("success", StandInAdServer.initialize("app-1"));

        assertTrue(Madex.isInitialized());
        assertTrue(Madex.isInitialized("app-1"));
        // isInitialized with a key matches only the key that was used to initialize.
        assertFalse(Madex.isInitialized("app-2"));
        assertEquals("core", WaterfallAdapterManager.getInstance().getAdapter(0).getShortName());
        // Initialization registers exactly one adapter.
        assertEquals(1, WaterfallAdapterManager.getInstance().getAdapters().size());
        assertTrue(server.served().contains("/api/versions2.json"));
        // After initialization the placement can load, even though it is neither loaded nor
        // loading yet.
        assertTrue(Madex.canLoadAd(Madex.INTERSTITIAL, "p"));
        assertFalse(Madex.isAdLoaded(Madex.INTERSTITIAL, "p"));
        assertFalse(Madex.isAdLoading(Madex.INTERSTITIAL, "p"));
        assertEquals("1.7.0", Madex.getSdkVersion());
    }

    @Test
    public void initializeFailures() throws Exception {
        // An empty key is rejected with code 10.
        assertEquals(10, ((AdException) StandInAdServer.initialize("")).getCode());

        server.setVersions(null);
        // With no versions data on the server, initialization fails with code 2.
        assertEquals(2, ((AdException) StandInAdServer.initialize("app-1")).getCode());
        assertFalse(Madex.isInitialized());
    }

    @Test
    public void maxInitializeWithAndWithoutAppId() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MadexMediationAdapter adapter = new MadexMediationAdapter(AppLovinSdk.getInstance(activity));
        Bundle serverParameters = new Bundle();
        serverParameters.putString("app_id", "max-app");
        Bundle custom = new Bundle();
        custom.putBoolean("DEBUG", true);
        custom.putString("CABINET", "Host");

        // The app_id from the server parameters becomes the SDK key, as the next assertion checks.
        // The proxy's TRUE consent answer is passed through to Madex.hasUserConsent.
        assertEquals(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, maxInitialize(adapter, activity, serverParameters, custom));
        assertTrue(Madex.isInitialized("max-app"));
        assertTrue(Madex.hasUserConsent());

        // Without an app_id, MAX initialization reports failure.
        assertEquals(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, maxInitialize(adapter, activity, new Bundle(), new Bundle()));
        assertEquals("1.5.0", adapter.getAdapterVersion());
        assertEquals("1.7.0", adapter.getSdkVersion());
    }

    @Test
    public void maxLoadBeforeInitializeIsNotInitialized() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MadexMediationAdapter adapter = new MadexMediationAdapter(AppLovinSdk.getInstance(activity));
        MaxAdapterResponseParameters params = (MaxAdapterResponseParameters) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MaxAdapterResponseParameters.class}, (proxy, method, args) -> "p");
        List<Object> errors = new ArrayList<>();
        MaxInterstitialAdapterListener max = (MaxInterstitialAdapterListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MaxInterstitialAdapterListener.class}, (proxy, method, args) -> errors.add(args[0]));

        adapter.loadInterstitialAd(params, activity, max);

        // Loading before initialization must report NOT_INITIALIZED synchronously, since no wait
        // precedes this check.
        assertEquals(List.of(MaxAdapterError.NOT_INITIALIZED), errors);
    }

    /**
     * The parameters proxy answers only server parameters, custom parameters and consent, and
     * returns null for everything else. The completion callback fills a future, and the 20-second
     * limit makes a callback that never fires fail the test with a TimeoutException instead of
     * hanging it.
     */
    private static MaxAdapter.InitializationStatus maxInitialize(MadexMediationAdapter adapter, Activity activity, Bundle serverParameters, Bundle custom) throws Exception {
        MaxAdapterInitializationParameters params = (MaxAdapterInitializationParameters) Proxy.newProxyInstance(
                MadexInitializeTest.class.getClassLoader(), new Class<?>[]{MaxAdapterInitializationParameters.class},
                (proxy, method, args) -> method.getName().equals("getServerParameters") ? serverParameters
                        : method.getName().equals("getCustomParameters") ? custom
                        : method.getName().equals("hasUserConsent") ? Boolean.TRUE : null);
        CompletableFuture<MaxAdapter.InitializationStatus> status = new CompletableFuture<>();
        adapter.initialize(params, activity, (s, message) -> status.complete(s));
        return status.get(20, TimeUnit.SECONDS);
    }
}
