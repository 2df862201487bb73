/*
 * Process-wide registry of mediation adapters. loadAdapters instantiates the known adapter classes
 * by reflection and keeps those that load and pass a version check, in a list whose positions
 * serve as adapter indexes. initAdapter starts an adapter's initialization once and queues further
 * callers by index in initListeners. notifyInitialized or notifyFailed, given the same index,
 * delivers the outcome to every queued listener and clears the entry; the presence of an index in
 * initListeners is what marks an adapter as initializing.
 */
package dortanex.tech.core.mediation;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import dortanex.tech.AdException;
import dortanex.tech.AdapterInitializationListener;
import dortanex.tech.AdapterInitializationParameters;
import dortanex.tech.MediationAdapter;
import dortanex.tech.utils.SdkUtils;

public final class WaterfallAdapterManager {
    /**
     * This order sets the candidate order. Skipped classes are not added, so an adapter's index in
     * adapters can differ from its position here.
     */
    private static final List<String> adapterClassNames = Arrays.asList(
            "dortanex.tech.adapters.dortanex.DortanexAdapter",
            "dortanex.tech.adapters.applovin.ApplovinAdapter",
            "dortanex.tech.adapters.ironsource.IronSourceAdapter",
            "dortanex.tech.adapters.yandex.YandexAdapter",
            "dortanex.tech.adapters.mintegral.MintegralAdapter",
            "dortanex.tech.adapters.appnext.AppnextAdapter"
    );

    private static WaterfallAdapterManager instance = null;
    private final List<MediationAdapter> adapters = new ArrayList<>();
    /**
     * Maps adapter index to the listeners awaiting its initialization. An entry exists only from
     * the initAdapter call that starts initialization until the matching notify call.
     */
    private final HashMap<Integer, ArrayList<AdapterInitializationListener>> initListeners = new HashMap<>();

    private static final String logTag = "dortanex-waterfall";

    public static WaterfallAdapterManager getInstance() {
        if (instance == null) {
            instance = new WaterfallAdapterManager();
        }
        return instance;
    }

    /**
     * The first listener for an index creates its list, which is what makes isInitializing true
     * for that index.
     */
    public void addListener(int idx, AdapterInitializationListener listener) {
        if (initListeners.containsKey(idx)) {
            ArrayList<AdapterInitializationListener> listeners = initListeners.get(idx);
            if (listeners != null) {
                listeners.add(listener);
            }
        } else {
            ArrayList<AdapterInitializationListener> listeners = new ArrayList<>();
            listeners.add(listener);
            initListeners.put(idx, listeners);
        }
    }

    /**
     * Every queued listener hears success in the order added, then the entry is removed so a later
     * initAdapter starts over. An index with no entry is ignored.
     */
    public void notifyInitialized(int idx) {
        if (initListeners.containsKey(idx)) {
            ArrayList<AdapterInitializationListener> listeners = initListeners.get(idx);
            if (listeners != null) {
                for (AdapterInitializationListener listener : listeners) {
                    listener.onInitializationFinished();
                }
            }
            initListeners.remove(idx);
        }
    }

    public boolean isInitializing(int idx) {
        return initListeners.containsKey(idx);
    }

    /**
     * Mirrors notifyInitialized, passing the same error object to each queued listener before
     * dropping the entry.
     */
    public void notifyFailed(int idx, AdException error) {
        if (initListeners.containsKey(idx)) {
            ArrayList<AdapterInitializationListener> listeners = initListeners.get(idx);
            if (listeners != null) {
                for (AdapterInitializationListener listener : listeners) {
                    listener.onInitializationFailed(error);
                }
            }
            initListeners.remove(idx);
        }
    }

    /**
     * Any failure gives null, and the caller logs it as not installed. This covers a missing
     * class, a class that is not a MediationAdapter, or one without a public no-arg
     * constructor.
     */
    private MediationAdapter loadAdapter(String className) {
        try {
            Class cls = Class.forName(className);
            return (MediationAdapter) cls.newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    public List<MediationAdapter> getAdapters() {
        return adapters;
    }

    public void loadAdapters(MediationConfig.ConfigSource configSource) {
        // Clearing both collections makes a reload start from scratch, discarding indexes from an
        // earlier load and any pending init listeners.
        this.initListeners.clear();
        this.adapters.clear();

        Log.i(logTag, "-------- ADAPTERS --------");
        for (String className: adapterClassNames) {
            MediationAdapter adapter = loadAdapter(className);
            if (adapter != null) {

                // Adapters whose short name contains core skip the version check and are always
                // kept.
                if (adapter.getShortName().contains("core")) {
                    this.adapters.add(adapter);

                } else {
                    MediationConfig.AdapterVersionInfo versionInfo = configSource.getVersionInfo(className);

                    // With no version entry in the config, the adapter is kept but logged as
                    // unknown.
                    if (versionInfo == null) {
                        Log.e(logTag, adapter.getShortName().concat(" — INSTALLED (UNKNOWN)"));
                        this.adapters.add(adapter);

                    } else {

                        String latestVersion = versionInfo.latestVersion;
                        String minimumVersion = versionInfo.minVersion;
                        String installedVersion = adapter.getAdapterVersion();

                        String logMessage = adapter.getShortName().concat(" " + installedVersion);

                        // Adapters older than the minimum supported version are skipped
                        if (SdkUtils.isDeprecatedVersion(minimumVersion, installedVersion)) {
                            Log.e(logTag, logMessage.concat(" — NOT INSTALLED (Deprecated version. Please update to " + latestVersion + ")"));

                        } else if (SdkUtils.isNewVersionAvailable(latestVersion, installedVersion)) {
                            Log.e(logTag, logMessage.concat(" — INSTALLED (Update avaliable. Latest version is " + latestVersion));
                            this.adapters.add(adapter);

                        } else {
                            Log.i(logTag, logMessage.concat(" — INSTALLED"));
                            this.adapters.add(adapter);
                        }
                    }
                }
            } else {
                Log.e(logTag, className.replace("dortanex.tech.adapters.", "").concat(" — NOT INSTALLED"));
            }
        }
        Log.i(logTag, "-------- -------- --------");
    }

    public MediationAdapter getAdapter(int idx) {
        // Any index at or beyond the list size gives null. A negative index still reaches get and
        // throws.
        if (this.adapters.size() > idx) {
            return this.adapters.get(idx);
        }
        return null;
    }

    public void initAdapter(Activity activity, final AdapterInitializationParameters initParams, final int idx, final AdapterInitializationListener initListener) {
        MediationAdapter adapter = this.getAdapter(idx);

        // A missing adapter fails the caller at once with error code 10 and leaves initListeners
        // untouched.
        if (adapter == null) {
            String message = "Can not init adapter with index " + idx;
            Log.e("dortanex-waterfall", message);
            initListener.onInitializationFailed(new AdException(10, message));
            return;
        }

        if (adapter.isInitialized()) {
            Log.i("dortanex-waterfall", "Adapter ".concat(adapter.getShortName()).concat(" already initialized"));
            initListener.onInitializationFinished();
            return;
        }

        // While initialization is in progress the caller just joins the queue. Otherwise its
        // listener is queued before initialize is called, so the entry already exists when any
        // notify call for this index arrives.
        if (this.isInitializing(idx)) {
            Log.i("dortanex-waterfall", "Adapter ".concat(adapter.getShortName().concat(" is initializing")));
            this.addListener(idx, initListener);
        } else {
            Log.i("dortanex-waterfall", "Adapter ".concat(adapter.getShortName().concat(" start initializing")));
            this.addListener(idx, initListener);
            adapter.initialize(activity, initParams, new WaterfallInitListener(this, adapter, idx));
        }
    }
}
