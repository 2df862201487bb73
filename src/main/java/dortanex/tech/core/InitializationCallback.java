/*
 * Serves as the OkHttp callback of the init request. onResponse parses the body into a
 * ConfigSource. Any failure on the way is routed through onFailure, so the listener hears of it by
 * one onInitializeFailed call.
 */
package dortanex.tech.core;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import dortanex.tech.AdException;
import dortanex.tech.core.mediation.MediationConfig;
import dortanex.tech.core.mediation.WaterfallAdapterManager;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Answer of the versions request made by AdManager.initialize. A readable answer loads the
 * adapter list against it, then stores the publisher ID, so isInitialized turns true only here.
 * Transport errors, non-2xx answers and unreadable bodies fail with code 2.
 */
public final class InitializationCallback implements Callback {
    private static final String TAG = "dortanex-core";
    final AdManager manager;
    final InitializationListener listener;
    final String publisherId;

    public InitializationCallback(AdManager manager, InitializationListener listener, String publisherId) {
        this.manager = manager;
        this.listener = listener;
        this.publisherId = publisherId;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.e(TAG, "SDK not initialized. " + e.getMessage());
        listener.onInitializeFailed(new AdException(2, "SDK not initialized. " + e.getMessage()));
    }

    @Override
    public void onResponse(Call call, Response response) {
        MediationConfig.ConfigSource config;
        // try-with-resources closes the body on every path, including the throw for a non-2xx
        // status.
        try (ResponseBody body = response.body()) {
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code() + " " + response.message());
            }
            // body.string() reads the whole body, and a body that is not a JSON object raises
            // JSONException.
            config = new MediationConfig.ConfigSource(new JSONObject(body.string()));
        } catch (IOException | JSONException e) {
            // A JSONException is wrapped into an IOException so that one failure path builds the
            // AdException; the message keeps the parse error text.
            onFailure(call, new IOException(e.getMessage(), e));
            return;
        }
        WaterfallAdapterManager.getInstance().loadAdapters(config);
        AdManager.assignPublisherId(manager, publisherId);
        Log.i(TAG, "SDK initialized (" + manager.getVersion() + ")");
        // OkHttp invokes Callback methods off the main thread, so listener code that touches views
        // has to post to the main thread itself.
        listener.onInitializeSuccess();
    }
}
