package com.braviria.internal

import android.content.SharedPreferences
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.json.JSONObject

/**
 * Holds the config state: the resolver, the stored copy of the remote config ([source]) and the
 * flow each applied config is emitted on.
 */
internal class ConfigManager(
    val configResolver: ConfigResolver,
    val requester: MessageRequester,
    val source: Lazy<SharedPreferences>,
) : CoroutineScope {
    /**
     * SupervisorJob: a failing child does not cancel its siblings or the scope.
     */
    override val coroutineContext: CoroutineContext =
        SupervisorJob() + CoroutineName("ConfigManager") + Threading.defaultDispatcher.value

    /**
     * With replay 1, a new collector gets the latest applied config at once. Before the first emit
     * it waits.
     */
    val updates = MutableSharedFlow<ConfigResolver>(replay = 1)
    val configFlow: SharedFlow<ConfigResolver> = updates.asSharedFlow()
}

internal object ApiRequests {
    /**
     * A request to the API server's endpoint of that name.
     */
    fun apiRequestFor(endpoint: String) = ApiRequest(endpoint = endpoint)
}

/**
 * The load and store tasks share this key in the same preferences.
 */
private const val REMOTE_CONFIG_KEY = "remoteConfig"

/**
 * Reads the remote config stored by the last run; null when there is none or it can't be read.
 */
internal class RemoteConfigLoadTask(private val source: Lazy<SharedPreferences>) {
    /**
     * A malformed stored string makes JSONObject throw. That is logged and treated as no stored
     * config.
     */
    fun run(): RemoteConfig? = try {
        source.value.getString(REMOTE_CONFIG_KEY, null)?.let { RemoteConfig(JSONObject(it)) }
    } catch (e: Exception) {
        AdsLogger.CORE.logError(e) { "Couldn't read the stored remote config" }
        null
    }
}

/**
 * Stores the remote config for the next run.
 */
internal class RemoteConfigStoreTask(private val config: RemoteConfig, private val source: Lazy<SharedPreferences>) {
    fun run() {
        // apply() writes in the background. If the process dies before the write, the next run
        // reads the older copy.
        source.value.edit().putString(REMOTE_CONFIG_KEY, config.originalJson.toString()).apply()
    }
}
