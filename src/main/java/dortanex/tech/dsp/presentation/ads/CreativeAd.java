/*
 * Base for ads whose creatives render in web views, held in an integer-keyed map. The one-argument
 * fetchAd creates ad data, a random request ID and an AdLoadListenerImpl. It then calls the
 * four-argument fetchAd, which signals the load start and sends the request with an
 * AdRequestCallback. destroyAd empties the map after the base teardown.
 */
package dortanex.tech.dsp.presentation.ads;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Request;

import dortanex.tech.dsp.AdConfig;
import dortanex.tech.dsp.AdData;

public abstract class CreativeAd extends BaseAd {

    protected final HashMap<Integer, WebViewAdRenderer> creatives = new HashMap<>();

    public CreativeAd(AdConfig config, Activity activity) {
        super(config, activity);
    }

    //---------------------------- Creteve ads ----------------------------

    public ArrayList<WebViewAdRenderer> creteValidCreatives() {
        // Only non-null renderers that have a web view are kept. They come out in HashMap
        // iteration order, which is not fixed, and an empty map gives an empty list.
        ArrayList<WebViewAdRenderer> rendererList = new ArrayList<>();
        for (WebViewAdRenderer renderer : creatives.values()) {
            if (renderer == null || renderer.getWebView() == null)
                continue;
            rendererList.add(renderer);
        }
        return rendererList;
    }

    @Override
    public void destroyAd() {
        super.destroyAd();
        creatives.clear();
    }

    //---------------------------- Fetch ad -------------------------------

    public void fetchAd(Activity activity, AdData data, String requestID, CreativeLoadListener listener) {
        // onLoadStart fires before the request is even built, so the listener learns the request
        // ID first.
        listener.onLoadStart(requestID);
        Request req = createRequest(activity, data);
        AdRequestCallback rc = new AdRequestCallback(this, listener, requestID, activity);
        fetchAd(req, rc);
    }

    @Override
    public void fetchAd(Activity activity) {
        AdData adData = createAdRequest(activity, null);
        String requestID = getRandomRequestID();
        CreativeLoadListener listener = new AdLoadListenerImpl(this, activity);
        fetchAd(activity, adData, requestID, listener);
    }
}
