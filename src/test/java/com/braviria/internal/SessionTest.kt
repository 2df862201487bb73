/*
 * Checks the SDK's session handling against a local server that records request bodies. A
 * foreground start opens a session and starts sending, and an idle gap ends that session. A
 * remote-config flag turns on batched remote logs, and a MAX revenue message reaches the session
 * stats. The first two tests each build their own SDK through injectedSdk; the third uses the
 * process-wide instance and reaches its session manager by reflection. The server is started
 * before each test and stopped after it.
 */
package com.braviria.internal

import android.os.Bundle
import com.applovin.communicator.AppLovinCommunicatorMessage
import com.braviria.Braviria
import com.braviria.BraviriaStandInServer
import com.elneren.adapters.custom.braviria.BraviriaCenter
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val server = BraviriaStandInServer()

    @Before
    fun start() {
        server.start()
    }

    @After
    fun stop() = server.stop()

    /**
     * Builds a new SDK object on each call and injects the graph from testComponent, whose config
     * points at this test's server and takes the given session timeout.
     */
    private fun injectedSdk(sessionTimeout: Long = 600_000L) = BraviriaImpl().also {
        testComponent(server) { this.sessionTimeout = sessionTimeout }.inject(it)
    }

    @Test
    fun foregroundStartsSessionAndSendingAndAnIdleSessionEnds() = runBlocking {
        // A timeout of 1 is shorter than the 20 ms pause below, so the second Started finds the
        // session idle and opens a new one.
        val sdk = injectedSdk(sessionTimeout = 1)
        val collector = SessionStateCollector(sdk)

        collector.emit(SessionEvent.Started)
        assertTrue(sdk.sendingQueue.thread.isAlive)
        assertTrue(waitUntil { server.eventNames() == listOf("session_start") })
        val first = sdk.sessionManager.currentSession.id

        collector.emit(SessionEvent.Stopped)
        Thread.sleep(20)
        collector.emit(SessionEvent.Started)

        assertNotEquals(first, sdk.sessionManager.currentSession.id)
        // Three events are expected: session_start, then session_end for the first session and
        // session_start for the new one. The single call below fails unless exactly one
        // session_end was posted.
        assertTrue(waitUntil { server.eventNames().size == 3 })
        val end = server.bodiesOf("event").single { it.getJSONObject("data").getString("eventName") == "session_end" }
        assertEquals(first, end.getJSONObject("data").getJSONObject("eventParams").getString("idSession"))
    }

    @Test
    fun remoteLoggerSendsBatchesWhileRemoteConfigEnablesIt() = runBlocking {
        val sdk = injectedSdk()
        // No Started is emitted in this test, so the sending thread is started by hand.
        sdk.sendingQueue.isStopped = false
        sdk.sendingQueue.thread.start()
        LoggingConfigCollector(sdk).emit(
            ConfigResolver(sdk.getConfig()).apply { remoteConfig = RemoteConfig(JSONObject().put("debugRemoteEnabled", true)) }
        )
        CompositeLogger.addLogger(sdk.remoteLogger)

        AdsLogger.CORE.info { "remote line" }
        // Signalling the active worker makes it flush now; the !! fails the test if no worker is
        // running.
        sdk.remoteLogger.flusher.activeWorker!!.signal()

        assertTrue(waitUntil { server.bodiesOf("log").isNotEmpty() })
        val logs = server.bodiesOf("log").first().getJSONObject("data").getJSONArray("logs")
        assertTrue((0 until logs.length()).any { logs.getJSONObject(it).getString("message") == "remote line" })
        // Stopping the flusher keeps its worker from running on after the test.
        sdk.remoteLogger.flusher.stop()
    }

    @Test
    fun maxRevenueMessageBecomesRevenueEventAndSessionStats() {
        // The singleton outlives each test in the JVM, so it is initialized and pointed at this
        // server only if no earlier test did so.
        val sdk = Braviria.getInstance()
        if (!sdk.isInitialized) {
            sdk.getConfig().apiHost = server.apiHost
            sdk.initialize(RuntimeEnvironment.getApplication(), "app-key-1")
        }
        val data = Bundle().apply {
            putDouble("revenue", 0.02)
            putString("precision", "exact")
            putString("network_name", "AppLovin")
        }

        BraviriaCenter.onMessageReceived(AppLovinCommunicatorMessage(data, "max_revenue_events", null))

        // The session manager MAX's adapter took at the SDK's first start (an earlier test may have started it again since).
        val adapter = BraviriaCenter::class.java.getDeclaredField("mediationAdapter").apply { isAccessible = true }.get(BraviriaCenter)
        val sessions = BraviriaMediationAdapter::class.java.getDeclaredField("sessionManager").apply { isAccessible = true }.get(adapter) as SessionManager
        // Polls for up to 30 s, running the main looper, until the price appears on the last
        // impression.
        assertTrue(waitUntil { sessions.lastImpression?.price == 0.02 })
        assertEquals("exact", sessions.lastImpression!!.precision)
        assertEquals("AppLovin", sessions.lastImpression!!.networkName)
        assertTrue(sessions.currentSession.adsShown >= 1)
    }
}
