/*
 * Tests SDK start-up and config handling against a BraviriaStandInServer: key checks and the
 * one-time config fetch in initialize; how ConfigResolver merges developer and remote values; what
 * request bodies carry; keeping stored config when a fetch fails; error codes inside answer
 * bodies; and the MAX adapter's initialize. Tests that need wiring build their own component with
 * testComponent(server), and tests that touch the singleton call resetSdk first.
 */
package com.braviria.internal

import android.app.Application
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.MaxAdapter.InitializationStatus.INITIALIZED_FAILURE
import com.applovin.mediation.adapter.MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS
import com.applovin.sdk.AppLovinSdk
import com.braviria.Braviria
import com.braviria.BraviriaConfig
import com.braviria.maxInitParams
import com.elneren.adapters.custom.braviria.BraviriaMediationAdapter as MaxBraviriaAdapter
import com.braviria.BraviriaParams
import com.braviria.BraviriaStandInServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BraviriaStartTest {
    private val server = BraviriaStandInServer()

    @Before
    fun start() {
        server.start()
    }

    @After
    fun stop() = server.stop()

    @Test
    fun initializeValidatesKeyFetchesConfigAndRunsPendingBlocks() {
        val app: Application = RuntimeEnvironment.getApplication()
        // Clears SDK state that earlier tests may have left.
        resetSdk()
        server.config = JSONObject().put("sessionTimeout", 45000)
        val sdk = BraviriaImpl()
        sdk.getConfig().apiHost = server.apiHost
        var ran = false
        // The block is registered before initialize and is expected to run only once
        // initialization has happened.
        sdk.runOnInit { ran = true }

        try {
            // A key containing spaces makes initialize throw SdkException and leaves the SDK
            // uninitialized.
            sdk.initialize(app, "no spaces allowed")
            fail("a bad key must throw")
        } catch (e: SdkException) {
            assertFalse(sdk.isInitialized)
        }

        sdk.initialize(app, "app-key-9")
        assertTrue(sdk.isInitialized)
        // Waits for both the pending block and a config emitted on updates, whose replay cache
        // holds the last value.
        assertTrue(waitUntil { ran && sdk.configManager.updates.replayCache.isNotEmpty() })
        // The remote sessionTimeout of 45000 is in effect.
        assertEquals(45000L, sdk.configManager.configResolver.sessionTimeout)
        assertEquals("app-key-9", server.bodiesOf("config").single().getString("appKey"))

        // Initializing again with the same key sends no second config request; the sleep gives
        // time for one to show up if it were sent.
        sdk.initialize(app, "app-key-9")
        Thread.sleep(200)
        assertEquals(1, server.bodiesOf("config").size)
    }

    @Test
    fun remoteValuesWinExceptDebugAndNonPositiveTimeouts() {
        val dev = BraviriaConfig().apply {
            apiHost = "http://dev.local"
            debugEnabled = false
            prefetchTimeout = 1000L
            sessionTimeout = 2000L
        }
        val resolver = ConfigResolver(dev)
        // Before any remote config arrives the developer's values are used, and the URL prefix
        // defaults to "api/".
        assertEquals("http://dev.local", resolver.apiHost)
        assertEquals("api/", resolver.apiUrlPrefix)
        resolver.remoteConfig = RemoteConfig(
            JSONObject().put("apiHost", "http://remote.local").put("debugEnabled", true)
                .put("prefetchTimeout", 0).put("sessionTimeout", 5000)
        )
        assertEquals("http://remote.local", resolver.apiHost)
        // debugEnabled stays at the developer's false even though the remote config says true.
        assertFalse(resolver.isDebugEnabled)
        // The remote prefetchTimeout of 0 is not positive, so neither it nor the developer's 1000
        // is used; the result is 3600000.
        assertEquals(3600000L, resolver.prefetchTimeout)
        assertEquals(5000L, resolver.sessionTimeout)
    }

    @Test
    fun requestsCarryParamsMediationSettingsAndEffectiveConfig() = runBlocking {
        val params = BraviriaParams().apply {
            tcfConsentString = "tcf-1"
            isAgeRestrictedUser = true
            userEmail = "a@b.c"
        }
        val component = testComponent(server, params)
        val resolver = component.configProvider.get() as ConfigResolver
        resolver.remoteConfig = RemoteConfig(JSONObject().put("eventsMaxRetries", 7).put("custom", "x"))
        // This adapter's do-not-sell and age flags appear under the mediation keys of the request,
        // apart from the app's own params.
        val adapter = BraviriaMediationAdapter()
        adapter.setDoNotSell(true)
        adapter.setAgeRestrictedUser(false)

        // prepareRequest builds the full body for the config endpoint without sending it.
        val request = component.requestFactoryModule.get().prepareRequest(ApiRequests.apiRequestFor("config"))
        val data = JSONObject(request.body).getJSONObject("data")
        val app = data.getJSONObject("app")
        assertEquals("tcf-1", app.getString("appTcfConsentString"))
        assertEquals(true, app.getBoolean("appIsAgeRestrictedUser"))
        assertEquals("a@b.c", app.getString("appUserEmail"))
        assertEquals("1YY-", app.getString("mediationUsPrivacyConsentString"))
        assertEquals(false, app.getBoolean("mediationIsAgeRestrictedUser"))
        val conf = data.getJSONObject("conf")
        // conf is the effective config: the remote 7 for eventsMaxRetries, 120000 for
        // eventsRetryTimeout because the remote config lacks it, the unknown "custom" key passed
        // through, and the apiHost that testComponent set.
        assertEquals(7, conf.getInt("eventsMaxRetries"))
        assertEquals(120000L, conf.getLong("eventsRetryTimeout"))
        assertEquals("x", conf.getString("custom"))
        assertEquals(server.apiHost, conf.getString("apiHost"))
    }

    @Test
    fun failedConfigRequestKeepsStoredConfigAndStillEmits() = runBlocking {
        val component = testComponent(server)
        val manager = component.configManagerProvider.get() as ConfigManager
        // Stores a remote config as if an earlier fetch had saved it.
        RemoteConfigStoreTask(RemoteConfig(JSONObject().put("sessionTimeout", 1234)), manager.source).run()
        server.config = JSONObject().put("sessionTimeout", 99)
        server.refuseConfig = true

        RemoteConfigFetcher(manager).run()

        // The stored 1234 is kept rather than the refused answer's 99, exactly one request was
        // made, and an update is still emitted.
        assertEquals(1234L, manager.configResolver.sessionTimeout)
        assertEquals(1, server.bodiesOf("config").size)
        assertNotNull(manager.updates.replayCache.singleOrNull())
    }

    @Test
    fun errorCodeInBodyFailsTheRequest() = runBlocking {
        val component = testComponent(server)
        // A successful answer whose body carries a code field.
        server.config = JSONObject().put("code", 1017).put("message", "app disabled")
        val requester = component.messageRequesterProvider.get() as MessageRequester
        try {
            requester.sendRequest(ApiRequests.apiRequestFor("config"))
            fail("an error code must fail the request")
        } catch (e: HttpErrorException) {
            // sendRequest throws HttpErrorException with the code from the body, and no remote
            // config is set.
            assertEquals(1017, e.code)
        }
        assertNull((component.configProvider.get() as ConfigResolver).remoteConfig)
    }

    @Test
    fun maxAdapterInitializeNeedsAppIdAndAValidKey() {
        resetSdk()
        val app: Application = RuntimeEnvironment.getApplication()
        Braviria.getInstance().getConfig().apiHost = server.apiHost
        val adapter = MaxBraviriaAdapter(AppLovinSdk.getInstance(app))
        val results = mutableListOf<Pair<MaxAdapter.InitializationStatus, String?>>()
        val listener = MaxAdapter.OnCompletionListener { status, message -> results.add(status to message) }

        // Three calls in a row: no app_id, an invalid key, then a valid key with consent flags;
        // each reports to the same listener.
        adapter.initialize(maxInitParams(appId = null), null, listener)
        adapter.initialize(maxInitParams(appId = "not a key"), null, listener)
        adapter.initialize(maxInitParams(appId = "max-app-1", consent = true, doNotSell = true, ageRestricted = false), null, listener)

        assertEquals(
            listOf(INITIALIZED_FAILURE, INITIALIZED_FAILURE, INITIALIZED_SUCCESS),
            results.map { it.first },
        )
        // Each failure message names its cause.
        assertTrue(results[0].second!!.contains("app_id is null or empty"))
        assertTrue(results[1].second!!.contains("Invalid app key"))
        assertTrue(Braviria.getInstance().isInitialized)
        // The consent, do-not-sell and age flags from MAX's parameters end up in
        // MediationSettings.
        assertEquals(true, MediationSettings.tcfGdprApplies)
        assertEquals("1YY-", MediationSettings.usPrivacyConsentString)
        assertEquals(false, MediationSettings.isAgeRestrictedUser)
        assertEquals("0.2.2", adapter.sdkVersion)
    }
}
