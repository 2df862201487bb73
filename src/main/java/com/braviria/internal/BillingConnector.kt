/*
 * Builds a Google Play Billing client entirely through reflection and runs queued work once a
 * connection result arrives. The constructor assembles the client: it enables pending one-time
 * purchases and attaches a purchase listener proxy. It then builds the client. connect() starts
 * the connection with a state-listener proxy, and results come back through onBillingResult. Other
 * code adds tasks to pendingTasks. onBillingResult runs and clears them unless the client is still
 * connecting.
 */
package com.braviria.internal

import android.content.Context
import java.lang.reflect.Proxy

internal class BillingConnector(context: Context) {
    /**
     * Held as Any, so every call on the client is looked up by method name at runtime.
     */
    internal val billingClient: Any
    /**
     * Work waiting for a connection result; guarded by synchronizing on the list itself, and
     * emptied only by onBillingResult.
     */
    internal val pendingTasks = mutableListOf<Runnable>()
    /**
     * Last recorded result code; it stays 0 until a result arrives.
     */
    internal var responseCode: Int = 0
        private set

    init {
        val builderMethod = Class.forName("com.android.billingclient.api.BillingClient")
            .getMethod("newBuilder", Context::class.java)
        // newBuilder is static, so invoke gets null as its target.
        var builder = builderMethod.invoke(null, context)
        val builderClass = builder.javaClass

        val pendingParamsClass = Class.forName("com.android.billingclient.api.PendingPurchasesParams")
        val newBuilderMethod = pendingParamsClass.getMethod("newBuilder")
        val pendingParamsBuilder = newBuilderMethod.invoke(null)
        val paramsBuilderClass = pendingParamsBuilder.javaClass

        val enableOneTimeProductsMethod = paramsBuilderClass.getMethod("enableOneTimeProducts")
        enableOneTimeProductsMethod.invoke(pendingParamsBuilder)

        val buildParamsMethod = paramsBuilderClass.getMethod("build")
        val params = buildParamsMethod.invoke(pendingParamsBuilder)

        val enablePendingMethod = builderClass.getMethod(
            "enablePendingPurchases",
            pendingParamsClass
        )
        // The lookup needs the exact parameter type, which is why pendingParamsClass is passed
        // rather than the params object's class.
        enablePendingMethod.invoke(builder, params)

        val listenerClass = Class.forName("com.android.billingclient.api.PurchasesUpdatedListener")
        // The proxy implements the listener interface at runtime and forwards each call to
        // PurchaseUpdateHandler.
        val listener = Proxy.newProxyInstance(
            PurchaseUpdateHandler::class.java.classLoader,
            arrayOf(listenerClass),
            PurchaseUpdateHandler()
        )

        val setListenerMethod = builderClass.getMethod("setListener", listenerClass)
        setListenerMethod.invoke(builder, listener)

        val buildMethod = builderClass.getMethod("build")
        // Nothing in this block catches errors, so a missing class or method makes the constructor
        // throw.
        billingClient = buildMethod.invoke(builder)
    }

    companion object {
        fun getConnectionErrorMessage(): String = "Couldn't connect to google billing."
    }

    /**
     * For code 5 while the client reports CONNECTING, it returns and keeps tasks queued for a
     * later result; any other case runs every task in list order, then clears the list.
     */
    internal fun onBillingResult(result: BillingResult) {
        responseCode = result.responseCode
        if (responseCode == 5) {
            val stateMethod = billingClient.javaClass.getMethod("getConnectionState")
            val state = stateMethod.invoke(billingClient) as Int
            if (ConnectionState.byCode[state] == ConnectionState.CONNECTING) {
                return
            }
        }
        synchronized(pendingTasks) {
            for (task in pendingTasks) {
                // Tasks run while the lock is held, so other threads adding tasks wait until the
                // drain ends.
                task.run()
            }
            pendingTasks.clear()
        }
    }

    /**
     * The state listener proxy routes connection callbacks to a StateListenerCallback holding this
     * connector.
     */
    internal fun connect() {
        try {
            val stateListenerClass = Class.forName("com.android.billingclient.api.BillingClientStateListener")
            val proxy = Proxy.newProxyInstance(
                StateListenerProxy::class.java.classLoader,
                arrayOf(stateListenerClass),
                StateListenerProxy(StateListenerCallback(this))
            )
            billingClient.javaClass.getMethod("startConnection", stateListenerClass).invoke(billingClient, proxy)
        } catch (t: Throwable) {
            AdsLogger.CORE.error(t) { getConnectionErrorMessage() }
            // On failure a default BillingResult still goes through onBillingResult; whether
            // queued tasks run depends on that result's code.
            onBillingResult(BillingResult())
        }
    }
}
