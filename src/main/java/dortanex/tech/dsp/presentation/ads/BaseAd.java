/*
 * Abstract base for ad formats that tracks a load/show state and builds the JSON ad request from
 * config, app, device, advertising ID and optional location data. loadAd starts a load by
 * resetting state, reporting the start under a new random ID and loading the layout with a
 * ShowCallback; subclasses supply the layout id, ad type, fetch and show steps. Outgoing calls
 * share one OkHttp client, used for ad fetches and for the click and view tracking URL loaders.
 * Listener and analytics events are posted to the UI thread of the weakly held activity.
 */
package dortanex.tech.dsp.presentation.ads;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

import dortanex.tech.dsp.AdCallback;
import dortanex.tech.dsp.AdConfig;
import dortanex.tech.dsp.AdData;
import dortanex.tech.dsp.AdListener;
import dortanex.tech.dsp.AdParameter;
import dortanex.tech.dsp.AdState;
import dortanex.tech.dsp.AnalyticReporter;
import dortanex.tech.dsp.GeoTarget;
import dortanex.tech.dsp.R;
import dortanex.tech.dsp.ReporterPayload;
import dortanex.tech.dsp.RequestInfo;
import dortanex.tech.dsp.domain.usecases.ActivityRequestUseCase;
import dortanex.tech.dsp.domain.usecases.AdLoadUseCase;
import dortanex.tech.dsp.domain.usecases.AdvertisingIdUseCase;
import dortanex.tech.dsp.domain.usecases.JsonRequestUseCase;
import dortanex.tech.dsp.domain.usecases.LocationPermissionUseCase;
import dortanex.tech.dsp.domain.usecases.MacAddressUseCase;
import dortanex.tech.dsp.presentation.UrlLoader;

public abstract class BaseAd implements AnalyticReporter {
    /**
     * Log tag also used by AdLoadListenerImpl.
     */
    static final String TAG = "dortanex-dsp";

    /**
     * Built once in the constructor and shared by ad fetches and both trackers.
     */
    protected final OkHttpClient httpClient;
    /**
     * Held weakly so that keeping the ad does not keep the activity reachable.
     */
    protected final WeakReference<Activity> activity;
    protected final AdConfig adConfig;
    /**
     * Starts as NOT_LOADED; canLoadAd, canShowAd, loadAd and handleLoadError all branch on it.
     */
    protected AdState state;
    protected AdListener listener;
    protected RequestInfo requestInfo;
    protected View view;
    protected final String uuid;
    private AnalyticReporter analyticReporter;
    private Location location;
    private String ifa;
    private final String deviceAddress;
    private final UrlLoader trackerClick;
    private final UrlLoader trackerView;
    /**
     * Empty until loadAd calls setRandomRequestID, which replaces it on every load.
     */
    private String randomRequestID;
    /**
     * Defaults to false, so location is skipped until setHasConsent(true) is called.
     */
    private boolean hasConsent;

    public BaseAd(AdConfig adConfig, Activity activity) {
        this.state = AdState.NOT_LOADED;
        this.uuid = UUID.randomUUID().toString();
        this.randomRequestID = "";
        this.hasConsent = false;
        this.adConfig = adConfig;
        this.activity = new WeakReference<>(activity);
        // The device address is read once, at construction, and reused for every request.
        this.deviceAddress = new MacAddressUseCase().fetchMacAddress(
                new Providers.DeviceAddressProvider()
        );

        this.trackerClick = new UrlLoader();
        this.trackerView = new UrlLoader();
        // The client has to exist before the trackers are given it.
        this.httpClient = createHttpClient();

        this.trackerClick.setHttpClient(httpClient);
        this.trackerView.setHttpClient(httpClient);
    }

    private String getAppName(Activity activity) {
        ApplicationInfo applicationInfo = activity.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // A labelRes of 0 means the app label is not a resource, so the plain label is used
        // instead. An app with no label at all sends no name.
        if (stringId == 0) {
            return applicationInfo.nonLocalizedLabel == null ? null : applicationInfo.nonLocalizedLabel.toString();
        } else {
            return activity.getString(stringId);
        }
    }

    private String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Model comes first, for example model "X" and manufacturer "Y" give "X | Y".
        return model.concat(" | ").concat(manufacturer);
    }

    /**
     * When a view is already set, the callback gets null at once so the load chain goes on without
     * inflating the layout again.
     */
    private void loadLayout(Activity activity, AdCallback callback) {
        if(view == null) {
            new ActivityRequestUseCase().launch(
                    activity,
                    getLayoutId(),
                    new ViewLoadCallback(this, callback),
                    new Providers.LayoutProvider()
            );
        } else {
            Log.i(TAG, "Layout already loaded");
            callback.onResult(null);
        }
    }

    /**
     * LOADED is allowed here so a loaded ad can be reloaded; loadAd itself returns early for
     * LOADED, so only NOT_LOADED starts a load there, and any other state does nothing.
     */
    public boolean canLoadAd() {
        switch (state) {
            case NOT_LOADED:
            case LOADED:
                return true;
            default:
                return false;
        }
    }

    public boolean canShowAd() {
        return state == AdState.LOADED;
    }

    /**
     * The esid argument becomes the session; ifa is null if loadIfa has not set it yet, and geo
     * data is added only when a location has been set.
     */
    public AdData createAdRequest(Activity activity, String esid) {
        AdData adData = new AdData();
        adData.setPublisherID(adConfig.publisherID);
        adData.setUnitID(adConfig.unitID);
        adData.setBundle(activity.getPackageName());
        adData.setIfa(ifa);
        adData.setUserAgent(System.getProperty("http.agent"));
        adData.setAppName(getAppName(activity));
        adData.setDeviceAddress(this.deviceAddress);
        adData.setSession(esid);

        AdParameter adParameter = new AdParameter();
        adParameter.setName(adConfig.platform);
        // The platform name is sent with this fixed value string and the device model string as
        // its format.
        adParameter.setValue("1.7.0");
        adParameter.setFormat(getDeviceModel());

        adData.setAdInfo(adParameter);

        if(location != null) {
            GeoTarget geo = new GeoTarget();
            geo.setLocation(
                    location.getLatitude(),
                    location.getLongitude(),
                    location.getAccuracy()
            );
            adData.setGeoTarget(geo);
        }

        return adData;
    }

    /**
     * Serializes the AdData to JSON and posts it to the base URL plus the endpoint path from
     * string resources.
     */
    public Request createRequest(Activity activity, AdData adData) {
        JSONObject json = new JsonRequestUseCase().requestJson(
                adData,
                new Providers.RequestDataProvider()
        );

        // The base URL is kept Base64-encoded and decoded on each call.
        String encoded = "aHR0cHM6Ly9zZGthcGkuc3NwbmV0LnRlY2g=";
        byte[] decodedBytes = Base64.decode(encoded, Base64.DEFAULT);
        String decoded = new String(decodedBytes);

        String url = decoded+activity.getResources().getString(R.string.get_ad_endpoint);
        RequestBody body = RequestBody.create(
                json.toString(),
                MediaType.get("application/json; charset=utf-8")
        );

        return new Request.Builder().url(url).post(body).build();
    }



    /**
     * Only the request info and state are reset; the view stays, so a later loadLayout skips
     * inflating it.
     */
    public void destroyAd() {
        setRequestInfo(null);
        setState(AdState.NOT_LOADED);
        Log.i(TAG, "Ad was destroyed");
    }

    /**
     * Sends the request asynchronously; OkHttp delivers the result to AdHttpCallback on one of its
     * worker threads.
     */
    public void fetchAd(Request request, AdCallback handler) {
        httpClient.newCall(request).enqueue(new AdHttpCallback(this, handler));
    }

    public abstract void fetchAd(Activity activity);

    /**
     * Twelve random bytes give a 24-character lowercase hex ID; a byte of -1 formats as "ff",
     * because a negative Byte is shown unsigned by the format.
     */
    public String generateRandomRequestID() {
        SecureRandom secureRandom = new SecureRandom();
        byte[] randomBytes = new byte[12];
        secureRandom.nextBytes(randomBytes);

        StringBuilder hexString = new StringBuilder();
        for (byte b : randomBytes) {
            hexString.append(String.format("%02x", b));
        }

        return hexString.toString();
    }

    public String getRandomRequestID() {
        return randomRequestID;
    }

    public abstract int getAdType();

    public abstract int getLayoutId();

    /**
     * A loaded ad only fires onAdLoaded again, with no request; LOADING or SHOWING ignore the
     * call.
     */
    public void loadAd(Activity activity) {
        if (state == AdState.LOADED) {
            Log.i(TAG, "Ad is already loaded");
            onAdLoaded();
            return;
        }

        if (canLoadAd()) {
            Log.i(TAG, "Start load ad");

            // The new ID is set before onTrackLoadStart so the start event carries it.
            this.setRandomRequestID();
            // destroyAd leaves the state NOT_LOADED, and the next line moves it to LOADING for the
            // rest of the load.
            this.destroyAd();
            this.setState(AdState.LOADING);
            this.setRequestInfo(null);
            this.onTrackLoadStart(new ReporterPayload(this.getRandomRequestID(), ""));

            loadLayout(activity, new ShowCallback(this, activity));
        }
    }

    public void onAdClicked() {
        if (listener == null) return;
        // Listener callbacks are posted to the UI thread because they can come from network worker
        // threads.
        this.activity.get().runOnUiThread(() -> listener.onAdClicked());
    }

    public void onAdClosed() {
        // The ad is reset before the listener hears of the close, so the listener can call loadAd
        // again at once.
        destroyAd();
        if (listener == null) return;
        this.activity.get().runOnUiThread(() -> listener.onAdClosed());
    }

    public void onAdLoadFailed(Throwable throwable, RequestInfo requestInfo) {
        handleLoadError(throwable);
    }

    public void onAdLoaded() {
        // The state is set even when no listener is attached.
        setState(AdState.LOADED);
        if (listener == null) return;
        this.activity.get().runOnUiThread(() -> listener.onAdLoaded());
    }

    public void onAdShowFailed(Throwable throwable) {
        // Show failures share handleLoadError, which tells them apart from load failures by the
        // SHOWING state.
        handleLoadError(throwable);
    }

    public void onAdShown() {
        // SHOWING routes later errors to onAdShowFailed and stops canLoadAd until the ad is closed
        // or destroyed.
        setState(AdState.SHOWING);
        if (listener == null) return;
        this.activity.get().runOnUiThread(() -> listener.onAdShown());
    }

    @Override
    public void onTrackAdClicked(ReporterPayload payload) {
        if (analyticReporter == null) return;
        // Each tracking method forwards to the analytics reporter on the UI thread and does
        // nothing when none is set.
        this.activity.get().runOnUiThread(() -> analyticReporter.onTrackAdClicked(payload));
    }

    @Override
    public void onTrackAdLoadFailed(ReporterPayload payload, Throwable throwable) {
        if (analyticReporter == null) return;
        this.activity.get().runOnUiThread(() -> analyticReporter.onTrackAdLoadFailed(payload, throwable));
    }

    @Override
    public void onTrackAdLoaded(ReporterPayload payload) {
        if (analyticReporter == null) return;
        this.activity.get().runOnUiThread(() -> analyticReporter.onTrackAdLoaded(payload));
    }

    @Override
    public void onTrackAdShowFailed(ReporterPayload payload, Throwable throwable) {
        if (analyticReporter == null) return;
        this.activity.get().runOnUiThread(() -> analyticReporter.onTrackAdShowFailed(payload, throwable));
    }

    @Override
    public void onTrackAdShown(ReporterPayload payload) {
        if (analyticReporter == null) return;
        this.activity.get().runOnUiThread(() -> analyticReporter.onTrackAdShown(payload));
    }

    @Override
    public void onTrackLoadStart(ReporterPayload payload) {
        if (analyticReporter == null) return;
        this.activity.get().runOnUiThread(() -> analyticReporter.onTrackLoadStart(payload));
    }

    /**
     * Each setter just stores its value; each value is read on the next request or event.
     */
    public void setAnalyticReporter(AnalyticReporter reporter) {
        this.analyticReporter = reporter;
    }

    public void setHasConsent(boolean hasConsent) {
        this.hasConsent = hasConsent;
    }

    public void setIfa(String ifa) {
        this.ifa = ifa;
    }

    public void setListener(AdListener adListener) {
        this.listener = adListener;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setRandomRequestID() {
        randomRequestID = generateRandomRequestID();
    }

    public void setRequestInfo(RequestInfo requestInfo) {
        this.requestInfo = requestInfo;
    }

    public void setState(AdState state) {
        this.state = state;
    }

    public void setView(View view) {
        this.view = view;
    }

    public abstract void showAd(Activity activity);

    /**
     * A null URL is ignored; otherwise the click URL is loaded through its own loader on the
     * shared client.
     */
    public void trackClick(String clickUrl) {
        if (clickUrl == null) return;
        trackerClick.loadUrl(clickUrl);
    }

    public void trackView(String view) {
        if (view == null) return;
        trackerView.loadUrl(view);
    }

    /**
     * A cached ifa is returned at once; otherwise the advertising ID is fetched and the result
     * goes through IfaCallback to the given callback.
     */
    final void loadIfa(Activity activity, AdCallback callback) {
        if(ifa == null) {
            new AdvertisingIdUseCase().fetchAdvertisingId(
                    activity,
                    new IfaCallback(this, callback),
                    new Providers.IfaProvider()
            );
        } else {
            Log.i(TAG, "Ifa already loaded");
            callback.onResult(ifa);
        }
    }

    /**
     * Location is fetched only when consent was given and the permission check passes; otherwise
     * the callback gets null and the load goes on without fetching a location.
     */
    final void loadLocation(Activity activity, AdCallback callback) {
        if(hasConsent && new LocationPermissionUseCase().hasLocationPermission(
                activity,
                new Providers.ConsentProvider()
        )) {
            new AdLoadUseCase().load(
                    activity,
                    new LocationCallback(this, callback),
                    new Providers.LocationProvider()
            );
        } else {
            Log.i(TAG, "Skip loading location");
            callback.onResult(null);
        }
    }

    /**
     * While SHOWING, the state is kept and the listener gets onAdShowFailed; in any other state
     * the ad is reset to NOT_LOADED and the listener gets onAdLoadFailed.
     */
    private void handleLoadError(Throwable throwable) {
        if(state == AdState.SHOWING) {
            if (listener == null) return;
            this.activity.get().runOnUiThread(() -> listener.onAdShowFailed(throwable));
        } else {
            // destroyAd clears the field, so the request info is read first.
            RequestInfo failedRequestInfo = requestInfo;
            destroyAd();
            if (listener == null) return;
            this.activity.get().runOnUiThread(() -> listener.onAdLoadFailed(throwable, failedRequestInfo));
        }
    }

    /**
     * Only the COMPATIBLE_TLS spec is listed, so OkHttp refuses plain http URLs; connect, write
     * and read each time out after 10 seconds, and every call passes through the logging
     * interceptor.
     */
    private OkHttpClient createHttpClient() {
        return new OkHttpClient.Builder()
                .connectionSpecs(Collections.singletonList(ConnectionSpec.COMPATIBLE_TLS))
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(new NetworkInterceptors.LoggingInterceptor())
                .build();
    }
}
