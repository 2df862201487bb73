/*
 * These tests check the waterfall in AdManager and WaterfallAdapterManager using fake networks.
 * Each network is a dynamic proxy of MediationAdapter that answers on the calling thread. Every
 * load therefore finishes inside the loadAd call, and the tests assert right after it with no
 * waiting. Ad type 1 is the one whose results reach the interstitial listener installed in setUp.
 * The placements used are "p" and "q". Two further tests check that AdRequestCallback closes a
 * failed response and that DortanexAdapter initializes from a publisherID parameter.
 */
package dortanex.tech.core.mediation;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import dortanex.tech.AdException;
import dortanex.tech.AdapterInitializationListener;
import dortanex.tech.InterstitialAdapterListener;
import dortanex.tech.MediationAdapter;
import dortanex.tech.MediationInfo;
import dortanex.tech.StandInAdServer;
import dortanex.tech.adapters.dortanex.DortanexAdapter;
import dortanex.tech.core.AdManager;
import dortanex.tech.core.AdPayload;
import dortanex.tech.core.DefaultInterstitialListener;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WaterfallTest {
    /**
     * A plain list is enough because every callback here runs on the test thread.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // The adapter list lives in a shared manager instance, so resetting the SDK keeps networks
        // from an earlier test out of this one.
        StandInAdServer.resetSdk();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdManager.getInstance().setInterstitialListener(new DefaultInterstitialListener() {
            @Override
            public void onInterstitialLoaded(AdPayload payload) {
                events.add("loaded " + payload.getPlacementName());
            }

            @Override
            public void onInterstitialLoadFail(AdPayload payload, AdException error) {
                events.add("failed " + error.getCode());
            }
        });
    }

    /** A network that loads or fails at once, recording its turn. */
    private MediationAdapter network(String name, boolean fills) {
        // The listener is the third argument of loadInterstitial and showInterstitial. A filling
        // network returns a MediationInfo carrying its name, and a failing one reports code 4.
        return (MediationAdapter) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{MediationAdapter.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getShortName": return name;
                        case "isInitialized": return true;
                        case "loadInterstitial":
                            events.add("load " + name);
                            InterstitialAdapterListener listener = (InterstitialAdapterListener) args[2];
                            if (fills) listener.onAdLoaded(new MediationInfo(null, null, null, null, name));
                            else listener.onAdLoadFailed(new AdException(4));
                            return null;
                        case "showInterstitial":
                            ((InterstitialAdapterListener) args[2]).onAdShowFailed(new AdException(1));
                            return null;
                        case "destroyInterstitial":
                            events.add("destroy " + name);
                            return null;
                        default: return null;
                    }
                });
    }

    @Test
    public void failingNetworkHandsOnToTheNext() {
        // Networks are tried in the order they are added, so "a" goes first.
        WaterfallAdapterManager.getInstance().getAdapters().add(network("a", false));
        WaterfallAdapterManager.getInstance().getAdapters().add(network("b", true));

        AdManager.getInstance().loadAd(activity, 1, "p");

        assertEquals(List.of("load a", "load b", "loaded p"), events);
        assertTrue(AdManager.getInstance().canShowAd(1, "p"));
    }

    @Test
    public void lastNetworkReportsTheFailure() {
        WaterfallAdapterManager.getInstance().getAdapters().add(network("a", false));
        WaterfallAdapterManager.getInstance().getAdapters().add(network("b", false));

        AdManager.getInstance().loadAd(activity, 1, "p");

        // The last network's code 4 reaches the listener, and the placement is no longer marked as
        // loading.
        assertEquals(List.of("load a", "load b", "failed 4"), events);
        assertFalse(AdManager.getInstance().isAdLoading(1, "p"));
    }

    @Test
    public void loadWithNoNetworksFailsOnce() {
        AdManager.getInstance().loadAd(activity, 1, "p");

        // With no networks the load fails exactly once, with code 1.
        assertEquals(List.of("failed 1"), events);
    }

    @Test
    public void showFailureLetsThePlacementLoadAgain() {
        WaterfallAdapterManager.getInstance().getAdapters().add(network("a", true));
        AdManager.getInstance().loadAd(activity, 1, "p");

        // The failed show must free the placement, so the next loadAd runs the network again and
        // loads "p" a second time.
        AdManager.getInstance().showAd(activity, 1, "p");
        AdManager.getInstance().loadAd(activity, 1, "p");

        assertEquals(List.of("load a", "loaded p", "load a", "loaded p"), events);
    }

    @Test
    public void destroyingAllWaterfallsOfATypeDestroysTheirAds() {
        WaterfallAdapterManager.getInstance().getAdapters().add(network("a", true));
        AdManager.getInstance().loadAd(activity, 1, "p");
        AdManager.getInstance().loadAd(activity, 1, "q");

        // One destroy is expected for each placement loaded with this type, here "p" and "q".
        AdManager.getInstance().destroyAllWaterfalls(1);

        assertEquals(List.of("load a", "loaded p", "load a", "loaded q", "destroy a", "destroy a"), events);
        assertFalse(AdManager.getInstance().canShowAd(1, "p"));
    }

    @Test
    public void requestCallbackClosesTheResponse() {
        List<String> closed = new ArrayList<>();
        // The body records every close, so the test can check it was closed exactly once.
        ResponseBody body = new ResponseBody() {
            @Override
            public MediaType contentType() {
                return null;
            }

            @Override
            public long contentLength() {
                return 0;
            }

            @Override
            public BufferedSource source() {
                return new Buffer();
            }

            @Override
            public void close() {
                closed.add("closed");
            }
        };
        Response response = new Response.Builder().request(new Request.Builder().url("https://ads.example/register").build())
                .protocol(Protocol.HTTP_1_1).code(500).message("Server Error").body(body).build();

        // A 500 answer is handed over with a null call; the callback must still close the body.
        new AdRequestCallback(new InterstitialWaterfall("p")).onResponse(null, response);

        assertEquals(List.of("closed"), closed);
    }

    @Test
    public void dortanexAdapterStartsWithThePublisherId() {
        InterstitialWaterfall waterfall = new InterstitialWaterfall("p");
        HashMap<String, Object> params = new HashMap<>();
        params.put("publisherID", "pub-7");
        waterfall.setClientParams(params);
        DortanexAdapter adapter = new DortanexAdapter();
        List<String> init = new ArrayList<>();

        // Initialization must finish synchronously from the publisherID placed in the client
        // params, since the result is checked right after this call.
        adapter.initialize(activity, waterfall.createInitParameters(adapter), new AdapterInitializationListener() {
            @Override
            public void onInitializationFinished() {
                init.add("finished");
            }

            @Override
            public void onInitializationFailed(AdException error) {
                init.add("failed");
            }
        });

        assertEquals(List.of("finished"), init);
        assertTrue(adapter.isInitialized());
    }
}
