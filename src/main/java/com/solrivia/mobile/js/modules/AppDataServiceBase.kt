package com.solrivia.mobile.js.modules

import com.solrivia.mobile.js.defaultJson
import com.solrivia.mobile.js.escapeForJs
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.serialization.encodeToString

/**
 * Provides app-related metadata such as version, bundle ID.
 */
public abstract class AppDataServiceBase : AppDataService, ClosableModule {

    /**
     * SupervisorJob keeps one failed fetch from cancelling the scope for later requests.
     */
    private val coroutineScope = CoroutineScope(
        context = Dispatchers.IO + CoroutineName("SolriviaAppDataService") + SupervisorJob(),
    )

    public abstract fun getAppData(): AppData

    override fun getAppData(onPayload: suspend (String) -> Unit) = bridgeLaunch(coroutineScope, onPayload) {
        val data = getAppData()
        val jsonString = defaultJson.encodeToString(data).escapeForJs()
        // The payload is a JavaScript expression, not raw JSON; the callback receives code that
        // parses the encoded data, escaped for the template literal.
        onPayload("JSON.parse(`$jsonString`)")
    }

    override fun close() {
        coroutineScope.cancel("AppDataService closed")
    }

}
