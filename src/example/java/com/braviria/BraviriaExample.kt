package com.braviria

import android.app.Application
import android.os.Bundle
import com.applovin.communicator.AppLovinCommunicator
import com.applovin.communicator.AppLovinCommunicatorMessage
import com.applovin.communicator.AppLovinCommunicatorPublisher
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.sdk.AppLovinSdk
import com.braviria.internal.Event
import com.elneren.adapters.custom.braviria.BraviriaMediationAdapter
import com.elneren.adapters.custom.braviria.BraviriaCenter
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import org.robolectric.RuntimeEnvironment
import com.braviria.internal.BraviriaImpl
import com.braviria.internal.SdkException
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/**
 * Plays an app (and MAX) using the Braviria SDK against the stand-in API server.
 * Run: mvn -B -o test -Dtest=BraviriaExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class BraviriaExample {
    companion object {
        private lateinit var server: BraviriaStandInServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = BraviriaStandInServer().start()
            server.config = JSONObject().put("sessionTimeout", 30000).put("eventsRetryTimeout", 500)
                .put("eventsIsViewEnabled", true).put("debugRemoteEnabled", true)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.stop()
    }

    private fun waitFor(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        println("$what: ${check()}")
    }

    @Test
    fun run() {
        val app: Application = RuntimeEnvironment.getApplication()
        val sdk = Braviria.getInstance()

        println("== App: settings before initialize")
        sdk.getConfig().apiHost = server.apiHost
        sdk.getConfig().debugEnabled = true
        sdk.getParams().consentString = "consent-1"
        sdk.getParams().userId = "user-42"
        sdk.runOnInit { println("runOnInit block ran, isInitialized: ${sdk.isInitialized}") }

        println("== MAX: adapter initialize without app_id")
        val maxAdapter = BraviriaMediationAdapter(AppLovinSdk.getInstance(app))
        val onCompletion = MaxAdapter.OnCompletionListener { status, message -> println("MAX init: $status, $message") }
        maxAdapter.initialize(maxInitParams(appId = null), null, onCompletion)

        println("== App: initialize with a bad key")
        try {
            sdk.initialize(app, "bad key!")
        } catch (e: SdkException) {
            println("SdkException: ${e.message}; isInitialized: ${sdk.isInitialized}")
        }

        println("== App: initialize with a good key")
        sdk.initialize(app, "app-key-1")
        println("isInitialized: ${sdk.isInitialized}, version: ${sdk.version}")
        waitFor("config fetched") { server.bodiesOf("config").isNotEmpty() }
        val request = server.bodiesOf("config").first()
        println("config request appKey: ${request.getString("appKey")}, " +
            "app.appConsentString: ${request.getJSONObject("data").getJSONObject("app").getString("appConsentString")}, " +
            "app.idAppUser: ${request.getJSONObject("data").getJSONObject("app").getString("idAppUser")}")
        sdk as BraviriaImpl
        val resolver = sdk.configManager.configResolver
        waitFor("remote config applied") { resolver.remoteConfig != null }
        println("applied: apiHost=${resolver.apiHost} sessionTimeout=${resolver.sessionTimeout} " +
            "prefetchTimeout=${resolver.prefetchTimeout} debug=${resolver.isDebugEnabled}")

        println("== App: second initialize")
        sdk.initialize(app, "app-key-1")

        println("== MAX: adapter initialize with app_id and MAX's privacy values")
        maxAdapter.initialize(maxInitParams(appId = "app-key-1", consent = true, doNotSell = false, ageRestricted = false), null, onCompletion)
        println("sdk version: ${maxAdapter.sdkVersion}, adapter version: ${maxAdapter.adapterVersion}")

        println("== App: foreground")
        val lifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
        waitFor("install and session_start sent") {
            server.bodiesOf("event").map { it.getJSONObject("data").getString("eventName") }
                .containsAll(listOf("install", "session_start"))
        }
    
        println("events received: " + eventNames())

        println("== App: two events, the stand-in refuses the first send (and the HTTP client's 3 retries)")
        val tracker = sdk.eventTracker
        server.refuseEvents.set(4)
        tracker.track(Event("level_up", mapOf("level" to 3)))
        val queue = sdk.sendingQueue.storage
        waitFor("level_up refused and kept in the queue") {
            queue.getStoredMessageIds().singleOrNull()?.let { queue.getMessage(it)?.retries } == 1
        }
        Thread.sleep(600)
        tracker.track(Event("purchase", mapOf("sku" to "gems")))
        waitFor("level_up retried from the queue and purchase sent") {
            eventNames().count { it == "level_up" } == 5 && "purchase" in eventNames() && queue.getStoredMessageIds().isEmpty()
        }
        println("events received: " + eventNames())

        println("== MAX: impression listening and a revenue message")
        BraviriaCenter.initialize(app, "app-key-1")
        val data = Bundle().apply {
            putDouble("revenue", 0.015)
            putString("network_name", "AppLovin")
            putString("ad_format", "INTER")
            putString("precision", "exact")
        }
        waitFor("subscribed to max_revenue_events") {
            AppLovinCommunicator.getInstance(app).hasSubscriber("max_revenue_events")
        }
        BraviriaCenter.onMessageReceived(AppLovinCommunicatorMessage(data, "max_revenue_events", publisher))
        waitFor("revenue event sent") { "applovin_view" in eventNames() }
        val revenue = server.bodiesOf("event").last { it.getJSONObject("data").getString("eventName") == "applovin_view" }
        println("revenue event params: " + revenue.getJSONObject("data").getJSONObject("eventParams"))
        println("session stats: shown=${sdk.sessionManager.currentSession.adsShown} max=${sdk.sessionManager.currentSession.maxPrice}")

        println("== App: background")
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        waitFor("remote log batch sent") { server.bodiesOf("log").isNotEmpty() }
        println("log lines in first batch: " + server.bodiesOf("log").first().getJSONObject("data").getJSONArray("logs").length())
    }

    private fun eventNames() = server.bodiesOf("event").map { it.getJSONObject("data").getString("eventName") }

    private val publisher = object : AppLovinCommunicatorPublisher {
        override fun getCommunicatorId() = "max_example"
    }
}
