/*
 * Runs one ad placement through a waterfall of mediation adapters held by the
 * WaterfallAdapterManager singleton, trying them in index order until one loads. loadAd resets
 * state, binds an events service and the activity, marks LOADING and asks the adapter at
 * waterfallIndex to load, first initializing it through AdapterLoadInitListener if needed. Adapter
 * callbacks then drive the state. A load failure advances the index and retries from the stored
 * activity, and after the last adapter the state is reset. A load success either marks LOADED or
 * defers that to an AdRequestCallback. showAd acts only in LOADED, and a close or a pre-display
 * show failure resets everything. Subclasses supply the format, log tag, parameters and the
 * per-adapter load, show and destroy steps, while tracking calls become events tagged with the
 * current adapter's short name.
 */
package dortanex.tech.core.mediation;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Objects;

import dortanex.tech.AdException;
import dortanex.tech.AdapterInitializationParameters;
import dortanex.tech.AdapterListener;
import dortanex.tech.AdapterParameters;
import dortanex.tech.AnalyticPayload;
import dortanex.tech.AnalyticTracker;
import dortanex.tech.MediationAdapter;
import dortanex.tech.MediationInfo;
import dortanex.tech.analytics.EventsService;
import dortanex.tech.analytics.ISAnalyticService;
import dortanex.tech.core.AdPayload;
import dortanex.tech.core.MediationListener;
import dortanex.tech.utils.SdkUtils;

public abstract class AbstractWaterfallAd implements AnalyticTracker, AdapterListener {
    /**
     * Kept so the retry after a load failure can reach the activity given to loadAd; it is null
     * until loadAd runs, and then loadFromActivityRef fails the current step.
     */
    protected WeakReference<Activity> activityRef;
    protected MediationListener callback;
    private final ISAnalyticService analyticService = new ISAnalyticService();
    /**
     * Replaced on every loadAd by a context-bound instance carrying publisher, placement, cabinet
     * and format.
     */
    private EventsService eventsService = new EventsService();
    private HashMap<String, Object> clientParams = new HashMap<>();
    private boolean consentGiven = false;
    private boolean debugMode = false;
    private HashMap<String, Object> mediationParams = new HashMap<>();
    private final String placementName;
    /**
     * Replaced wholesale on reset and by a failed isDortanexAdapter load's external info;
     * clientParams win over it on duplicate keys.
     */
    private HashMap<String, Object> serverParams = new HashMap<>();
    /**
     * Moves NOT_LOADED to LOADING (loadAd), then LOADED (markLoaded), then SHOWING
     * (showAd/onAdShown), and back to NOT_LOADED through resetState.
     */
    private AdState state = AdState.NOT_LOADED;
    /**
     * Set only by onAdShown; it lets onAdShowFailed tell a failure after display from one before
     * it.
     */
    private boolean shown = false;
    /**
     * Position in the manager's adapter list; it rises by one per load failure and returns to 0 on
     * reset.
     */
    private int waterfallIndex = 0;

    public abstract String getAdFormat();

    public abstract String getLogTag();

    public AdapterInitializationParameters createInitParameters(MediationAdapter mediationAdapter) {
        return new WaterfallInitializationParameters(this, mediationAdapter);
    }

    public abstract AdapterParameters createAdapterParameters(MediationAdapter mediationAdapter);

    public abstract void destroyAdapter(MediationAdapter mediationAdapter);

    /**
     * Hook run once the last adapter has failed to load; this version only resets state.
     */
    public void resetAfterFailure(AdException adException) {
        resetState();
    }

    public abstract void showAdapter(Activity activity, MediationAdapter mediationAdapter);

    public abstract void startLoad(Activity activity, MediationAdapter mediationAdapter);

    public static boolean isConsentGiven(AbstractWaterfallAd adapter) {
        return adapter.consentGiven;
    }

    public static HashMap<String, Object> getMediationParams(AbstractWaterfallAd ad) {
        return ad.mediationParams;
    }

    public static boolean isDebugEnabled(AbstractWaterfallAd ad) {
        return ad.debugMode;
    }

    /**
     * The placement name is fixed for the object's life; it goes to analytics now and to the
     * events service on each loadAd.
     */
    public AbstractWaterfallAd(String placementName) {
        this.placementName = placementName;
        this.analyticService.setPlacementName(placementName);
    }

    public AdPayload createPayload() {
        return new AdPayload(this.placementName);
    }

    /**
     * With no activity the failure goes back into onAdLoadFailed, which advances again, so the
     * chain runs to the last adapter; e.g. with three adapters, a failure at 0 fails 1, then 2
     * resets.
     */
    private void loadFromActivityRef() {
        if (this.activityRef == null) {
            String errorMsg = "Can not load ad from active adapter. activity == null";
            Log.e(getLogTag(), errorMsg);
            onAdLoadFailed(new AdException(1, errorMsg));
            return;
        }
        loadFromAdapter(this.activityRef.get());
    }

    private void tryNextAdapter() {
        setWaterfallIndex(this.waterfallIndex + 1);
    }

    /**
     * False when no adapter exists at the current index.
     */
    private boolean isDortanexAdapter() {
        MediationAdapter adapter = getCurrentAdapter();
        if (adapter == null) {
            return false;
        }
        return Objects.equals(SdkUtils.getFormattedClassName(adapter.getClass()), "dortanex.tech.adapters.dortanex.DortanexAdapter");
    }

    /**
     * Returns to the first adapter and NOT_LOADED, clears shown, gives fresh server params and
     * resets analytics; used by close, failures, destroy and each new load.
     */
    private void resetState() {
        setWaterfallIndex(0);
        setState(AdState.NOT_LOADED);
        this.shown = false;
        setServerParams(new HashMap<>());
        this.analyticService.reset();
    }

    public AdState getState() {
        return this.state;
    }

    public boolean isLoading() {
        return this.state == AdState.LOADING;
    }

    public boolean isLoaded() {
        return this.state == AdState.LOADED;
    }

    /**
     * False only while LOADING or SHOWING.
     */
    public boolean isReadyToLoad() {
        return this.state == AdState.LOADED || this.state == AdState.NOT_LOADED;
    }

    public boolean hasUserConsent() {
        return this.consentGiven;
    }

    public void markLoaded() {
        setState(AdState.LOADED);
    }

    // Client parameters take precedence over server parameters with the same key.
    public HashMap<String, Object> getCombinedParams() {
        HashMap<String, Object> params = new HashMap<>();
        // Server values go in first so client values overwrite duplicates; e.g. server requestID
        // "a" and client requestID "b" give "b". A new map is built on each call.
        params.putAll(this.serverParams);
        params.putAll(this.clientParams);
        return params;
    }

    public String getRequestId() {
        // Null when the key is absent; a non-String value makes the cast throw.
        return (String) getCombinedParams().get("requestID");
    }

    public String getDrumRequestId() {
        return (String) getCombinedParams().get("drumRequestID");
    }

    public boolean isDebugMode() {
        return this.debugMode;
    }

    /**
     * A network name containing the fixed marker string defers LOADED to the registered
     * AdRequestCallback, and any other name marks LOADED at once.
     */
    private void handleMediationInfo(MediationInfo mediationInfo) {
        this.analyticService.setMediationInfo(mediationInfo);
        if (mediationInfo.getNetworkName().contains("IronSource")) {
            this.analyticService.registerRequest(new AdRequestCallback(this));
        } else {
            markLoaded();
        }
    }

    public void onAdClosed() {
        resetState();
    }

    public void onAdLoaded(MediationInfo mediationInfo) {
        handleMediationInfo(mediationInfo);
    }

    // Moves on to the next adapter in the waterfall unless the failed one was the last.
    public void onAdLoadFailed(AdException error) {
        // A failed isDortanexAdapter load carries the server's params, so its request ID reaches
        // analytics before the waterfall moves on.
        if (isDortanexAdapter()) {
            setServerParams(error.getExternalInfo());
            this.analyticService.setRequestID(getRequestId());
        }
        if (isLastAdapter(this.waterfallIndex)) {
            resetAfterFailure(error);
            return;
        }
        tryNextAdapter();
        loadFromActivityRef();
    }

    /**
     * SHOWING may already be set by showAd; shown is what later shields the state from show
     * failures.
     */
    public void onAdShown(MediationInfo mediationInfo) {
        setState(AdState.SHOWING);
        this.shown = true;
        this.analyticService.trackView();
    }

    public void onAdShowFailed(AdException error) {
        // A show failure that arrives once the ad has been shown is ignored, and the state stays
        // SHOWING until the close. One that arrives before onAdShown resets the waterfall.
        if (this.state == AdState.SHOWING && this.shown) {
            return;
        }
        resetState();
    }

    public void onClicked(MediationInfo mediationInfo) {
        this.analyticService.trackClick();
    }

    private void setWaterfallIndex(int waterfallIndex) {
        this.waterfallIndex = waterfallIndex;
    }

    /**
     * Skipped when there is no current adapter. isDortanexAdapter events keep the payload's IDs,
     * and others take them from the combined params.
     */
    public void trackEvent(String eventName, AnalyticPayload payload, String errorMsg) {
        MediationAdapter adapter = getCurrentAdapter();
        if (adapter == null) {
            return;
        }
        this.eventsService.makeEvent(eventName, new AnalyticPayload(isDortanexAdapter() ? payload.requestID : getRequestId(), isDortanexAdapter() ? payload.drumRequestID : getDrumRequestId()), errorMsg, adapter.getShortName());
    }

    /**
     * The onTrack methods map adapter lifecycle steps to event names; failures pass the error's
     * JSON as the message.
     */
    public void onTrackLoadStart(AnalyticPayload payload) {
        trackEvent("ad_start_load", payload, "");
    }

    public void onTrackAdLoadFailed(AnalyticPayload payload, AdException error) {
        trackEvent("ad_load_failed", payload, error.toJSONString());
    }

    public void onTrackAdLoaded(AnalyticPayload payload) {
        trackEvent("ad_loaded", payload, "");
    }

    public void onTrackAdShowFailed(AnalyticPayload payload, AdException error) {
        trackEvent("ad_show_failed", payload, error.toJSONString());
    }

    public void onTrackAdShown(AnalyticPayload payload) {
        trackEvent("ad_shown", payload, "");
    }

    public void onTrackAdClicked(AnalyticPayload payload) {
        trackEvent("ad_clicked", payload, "");
    }

    /**
     * In any state but LOADED a non-null adapter gets no call. SHOWING is set before showAdapter
     * so a failure reported during that call, with shown still false, resets the waterfall.
     */
    public void showAd(Activity activity) {
        MediationAdapter adapter = getCurrentAdapter();
        if (adapter == null) {
            resetState();
            String errorMsg = "Can not show ad from active adapter. adapter == null. waterfallIndex ==" + this.waterfallIndex + ". waterfallSize ==" + WaterfallAdapterManager.getInstance().getAdapters().size();
            onAdShowFailed(new AdException(1, errorMsg));
            return;
        }
        if (isLoaded()) {
            setState(AdState.SHOWING);
            showAdapter(activity, adapter);
        }
    }

    /**
     * May be null when the index is past the list, so callers check for it.
     */
    public MediationAdapter getCurrentAdapter() {
        return WaterfallAdapterManager.getInstance().getAdapter(this.waterfallIndex);
    }

    /**
     * E.g. ("Load failed", "timeout") with adapter short name X gives "Load failed. Root: timeout.
     * Adapter: X".
     */
    public String buildErrorMessage(String message, String cause) {
        MediationAdapter adapter = getCurrentAdapter();
        if (adapter == null) {
            return message.concat(". Root: ").concat(cause).concat(". Adapter: null");
        }
        return message.concat(". Root: ").concat(cause).concat(". Adapter: ").concat(adapter.getShortName());
    }

    private void setState(AdState adState) {
        this.state = adState;
    }

    private void setServerParams(HashMap<String, Object> serverParams) {
        this.serverParams = serverParams;
    }

    /**
     * The weak reference does not keep the activity alive, so get() can later return null.
     */
    public void setActivityRef(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    public void setCallback(MediationListener mediationListener) {
        this.callback = mediationListener;
    }

    public void setUserConsent(boolean hasConsent) {
        this.consentGiven = hasConsent;
    }

    /**
     * The map is stored as given; publisherID and CABINET are read from it in initEventsService,
     * so it must be set before loadAd.
     */
    public void setClientParams(HashMap<String, Object> params) {
        this.clientParams = params;
    }

    public void setDebugMode(boolean enabled) {
        this.debugMode = enabled;
    }

    public void setMediationParams(HashMap<String, Object> params) {
        this.mediationParams = params;
    }

    /**
     * Destroys the current adapter when there is one, and resets state in every case.
     */
    public void destroyAd() {
        MediationAdapter adapter = getCurrentAdapter();
        if (adapter == null) {
            String errorMsg = "Can not destroy ad from active adapter. adapter == null. waterfallIndex ==" + this.waterfallIndex + ". waterfallSize ==" + WaterfallAdapterManager.getInstance().getAdapters().size();
            Log.e(getLogTag(), errorMsg);
        } else {
            destroyAdapter(adapter);
        }
        resetState();
    }

    /**
     * With three adapters, index 2 is last (3 - 1 <= 2); with an empty list any index counts as
     * last.
     */
    private boolean isLastAdapter(int currentIndex) {
        return WaterfallAdapterManager.getInstance().getAdapters().size() - 1 <= currentIndex;
    }

    /**
     * Fails the step when there is no adapter, loads at once if the adapter is initialized, and
     * otherwise initializes it first.
     */
    private void loadFromAdapter(Activity activity) {
        MediationAdapter adapter = getCurrentAdapter();
        if (adapter == null) {
            String errorMsg = "Can not load ad from active adapter. adapter == null. waterfallIndex ==" + this.waterfallIndex + ". waterfallSize ==" + WaterfallAdapterManager.getInstance().getAdapters().size();
            onAdLoadFailed(new AdException(1, errorMsg));
        } else if (adapter.isInitialized()) {
            startLoad(activity, adapter);
        } else {
            AdapterInitializationParameters p = createInitParameters(getCurrentAdapter());
            // The listener starts the load on success, or treats an init failure as a load failure
            // that advances the waterfall.
            WaterfallAdapterManager.getInstance().initAdapter(activity, p, this.waterfallIndex, new AdapterLoadInitListener(this, activity, adapter));
        }
    }

    /**
     * While LOADED this returns without reloading; any other state, even LOADING or SHOWING,
     * restarts from the first adapter. Reset comes before LOADING because it sets NOT_LOADED, and
     * the events service and activity are bound before loading because the failure and tracking
     * paths use them.
     */
    public void loadAd(Activity activity) {
        if (this.state == AdState.LOADED) {
            markLoaded();
            return;
        }
        resetState();
        initEventsService(activity);
        setActivityRef(activity);
        setState(AdState.LOADING);
        loadFromAdapter(activity);
    }

    /**
     * Publisher and cabinet come from the client params, so those must be set first.
     */
    private void initEventsService(Context context) {
        this.eventsService = new EventsService(context);
        this.eventsService.setPublisherID((String) this.clientParams.get("publisherID"));
        this.eventsService.setPlacementName(this.placementName);
        this.eventsService.setCabinetName((String) this.clientParams.get("CABINET"));
        this.eventsService.setAdFormat(getAdFormat());
    }
}
