/*
 * Gets the Play account's country from Play Billing, reaching its classes only through reflection
 * and Java proxies. GoogleStore.fetchCountry makes a BillingConnector, queues a task that resumes
 * the coroutine with whether the connector's responseCode is 0, and only then calls connect().
 * When that succeeds, queryCountry calls getBillingConfigAsync with a proxied listener and resumes
 * with the country code. ListenerHandler answers the Object methods every proxy is asked for,
 * StateListenerProxy lets only onBillingSetupFinished through to StateListenerCallback, and that
 * callback turns the reflected response code into a BillingResult for the connector.
 */
package com.braviria.internal

import android.content.Context
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * A Play Billing result as the SDK reads it; the default is the library's ERROR code.
 */
internal class BillingResult(val responseCode: Int = 6)

internal enum class ConnectionState(val code: Int) {
    DISCONNECTED(0),
    CONNECTING(1),
    CONNECTED(2),
    CLOSED(3);

    companion object {
        /**
         * Maps each code to its state, e.g. 2 to CONNECTED; a code outside 0..3 looks up to null.
         */
        val byCode = entries.associateBy { it.code }
    }
}

/**
 * Answers the Object methods a proxy is asked for; other calls go to [onCall].
 */
internal abstract class ListenerHandler : InvocationHandler {
    abstract fun onCall(method: Method, args: Array<out Any?>)

    /**
     * Every other method runs onCall and returns null, which is what a void listener method gives
     * back; a null args array reaches onCall as an empty one.
     */
    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? = when (method.name) {
        "hashCode" -> System.identityHashCode(proxy)
        "equals" -> proxy === args?.firstOrNull()
        "toString" -> "BraviriaBillingListener"
        else -> onCall(method, args ?: emptyArray()).let { null }
    }
}

/**
 * The SDK buys nothing: purchase updates are left to the app.
 */
internal class PurchaseUpdateHandler : ListenerHandler() {
    override fun onCall(method: Method, args: Array<out Any?>) = Unit
}

internal class StateListenerCallback(private val connector: BillingConnector) {
    fun onSetupFinished(result: Any?) {
        val code = result?.javaClass?.getMethod("getResponseCode")?.invoke(result) as? Int
        // When there is no code, e.g. for a null result, the default response code 6 is used, so
        // setup counts as failed.
        connector.onBillingResult(if (code != null) BillingResult(code) else BillingResult())
    }
}

internal class StateListenerProxy(private val callback: StateListenerCallback) : ListenerHandler() {
    override fun onCall(method: Method, args: Array<out Any?>) {
        if (method.name == "onBillingSetupFinished") callback.onSetupFinished(args.firstOrNull())
    }
}

/**
 * The country of the Play account, read from Play Billing's billing config. Null when the app
 * does not carry Play Billing or it can't answer.
 */
internal class GoogleStore(private val context: Context) {
    suspend fun fetchCountry(): String? = try {
        val connector = BillingConnector(context)
        val connected = suspendCancellableCoroutine { cont ->
            synchronized(connector.pendingTasks) {
                // Added under the list's lock before connect() is called; 0 is Play Billing's OK
                // code.
                connector.pendingTasks.add(Runnable { cont.resume(connector.responseCode == 0) })
            }
            connector.connect()
        }
        if (connected) queryCountry(connector.billingClient) else null
    } catch (e: Throwable) {
        AdsLogger.CORE.debug { "Couldn't get the Play country: $e" }
        null
    }

    private suspend fun queryCountry(client: Any): String? = suspendCancellableCoroutine { cont ->
        val paramsClass = Class.forName("com.android.billingclient.api.GetBillingConfigParams")
        val builder = paramsClass.getMethod("newBuilder").invoke(null)
        val params = builder.javaClass.getMethod("build").invoke(builder)
        val listenerClass = Class.forName("com.android.billingclient.api.BillingConfigResponseListener")
        val listener = Proxy.newProxyInstance(listenerClass.classLoader, arrayOf(listenerClass), object : ListenerHandler() {
            override fun onCall(method: Method, args: Array<out Any?>) {
                // The config is the listener's second argument; a null config or a country that is
                // not a String resumes with null.
                val config = args.getOrNull(1)
                cont.resume(config?.javaClass?.getMethod("getCountryCode")?.invoke(config) as? String)
            }
        })
        client.javaClass.getMethod("getBillingConfigAsync", paramsClass, listenerClass).invoke(client, params, listener)
    }
}
