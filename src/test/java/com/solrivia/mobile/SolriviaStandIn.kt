package com.solrivia.mobile

import android.content.Context
import android.os.Looper
import android.preference.PreferenceManager
import com.solrivia.mobile.js.modules.SharedHttpClients
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPInputStream
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import android.webkit.WebView

/**
 * Stand-in for the servers the SDK talks to, on localhost: the ad server the bundle asks (init,
 * bid, win/loss/release, events), the log endpoint and the bundle server. Answers are built from
 * the request; every request is recorded.
 */
class SolriviaStandIn {
    val server = MockWebServer()
    /**
     * Thread-safe list: the dispatcher adds from server threads while tests read on the test
     * thread.
     */
    val requests = CopyOnWriteArrayList<Pair<String, String>>()
    /**
     * Numbers bids across the server's life, so each bid and creative gets a distinct id.
     */
    private val ids = AtomicInteger()

    fun start(context: Context): SolriviaStandIn {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The body can be read only once, so its bytes are kept for both decoding paths.
                val bytes = request.body.readByteArray()
                // Gzipped bodies are inflated so that bodiesOf always returns readable text.
                val body = if (request.getHeader("Content-Encoding") == "gzip") {
                    GZIPInputStream(bytes.inputStream()).readBytes().decodeToString()
                } else {
                    bytes.decodeToString()
                }
                // The path alone, without the query, is the key for bodiesOf; an unparseable URL
                // records "".
                val path = request.requestUrl?.encodedPath ?: ""
                requests.add(path to body)
                // A HEAD answer carries no body (a body would be read as the next response).
                return if (request.method == "HEAD") MockResponse() else answer(path, body)
            }
        }
        server.start()
        // The bundle reads the ad server from this setting.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("solrivia.adServerUrl", server.url("/ad").toString().removeSuffix("/")).commit()
        // Log and bundle requests (fixed https hosts) are sent here instead.
        SharedHttpClients.setFactoryForTest { redirectingClient() }
        return this
    }

    fun stop() {
        // Reset before shutdown, so later tests get the normal client factory back.
        SharedHttpClients.resetForTest()
        server.shutdown()
    }

    /** A client that sends every request, whatever its host, to this server. */
    fun redirectingClient(): HttpClient = HttpClient(OkHttp) {
        engine {
            addInterceptor { chain ->
                val original = chain.request()
                val target = server.url(original.url.encodedPath).newBuilder().encodedQuery(original.url.encodedQuery).build()
                chain.proceed(original.newBuilder().url(target).build())
            }
        }
        // Gives this client the same configuration as the shared clients it replaces.
        SharedHttpClients.applyConfig(this)
    }

    fun bodiesOf(path: String): List<String> = requests.filter { it.first == path }.map { it.second }

    /**
     * optString yields "" for an event that has no name.
     */
    fun eventNames(): List<String> = bodiesOf("/ad/event").map { JSONObject(it).optString("name") }

    /** The engine's own sequence number of the first event named [name]. */
    fun seqOf(name: String): Int = bodiesOf("/ad/event").map { JSONObject(it) }.first { it.optString("name") == name }.getInt("seq")

    private fun json(text: String, code: Int = 200) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(text)

    private fun answer(path: String, body: String): MockResponse = when (path) {
        "/ad/init" -> if (JSONObject(body).optString("key") == REFUSED_KEY) {
            json("""{"error":"app key not recognized"}""", 403)
        } else {
            json("""{"flags":{"alcs_log_enabled":"true","applovin_optimistic_load":"false","sample_flag":"on"}}""")
        }
        "/ad/bid" -> bid(JSONObject(body))
        "/info.json" -> json("""{"version":"$BUNDLE_UPDATE_VERSION"}""")
        "/bundle.js" -> MockResponse().setBody("var status = JSON.stringify({loaded: true, version: '$BUNDLE_UPDATE_VERSION'});")
        else -> json("{}")
    }

    private fun bid(body: JSONObject): MockResponse {
        val request = body.getJSONObject("request")
        val placement = request.optString("placementName")
        // No fill is answered with status 200 and an error body.
        if (placement == NO_FILL) return json("""{"error":"no fill"}""")
        val n = ids.incrementAndGet()
        val size = request.optJSONObject("adSize")
        // A missing adSize prints as "nullxnull".
        val creative = "<html><body><a href='https://advertiser.example/landing'>ad $n ${size?.optInt("width")}x${size?.optInt("height")}</a></body></html>"
        val bid = JSONObject()
            .put("id", "bid-$n")
            .put("price", request.optDouble("bidFloor", 0.5) + 0.5)
            .put("exp", if (placement == SHORT_TTL) 1 else 300)
            .put("adm", if (placement == BAD_CREATIVE) "" else creative)
            .put("adChoicesUrl", "https://adchoices.example/")
            .put("clickBrowser", 2)
        // Only formats other than banner get an end card.
        if (body.optString("format") != "banner") bid.put("endCardAdm", "<html><body>end card $n</body></html>")
        return json(JSONObject().put("id", "req-$n").put("bid", bid).toString())
    }

    companion object {
        const val REFUSED_KEY = "refused-key"
        const val NO_FILL = "no-fill"
        const val BAD_CREATIVE = "bad-creative"
        const val SHORT_TTL = "short-ttl"
        const val BUNDLE_UPDATE_VERSION = "9.0.0"

        /** An implementation of [type] that hands each call to [answer]; primitives default to 0/false. */
        @Suppress("UNCHECKED_CAST")
        fun <T> proxy(type: Class<T>, answer: (String, Array<Any?>) -> Any? = { _, _ -> null }): T =
            java.lang.reflect.Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
                answer(method.name, args ?: emptyArray()) ?: when (method.returnType) {
                    java.lang.Boolean.TYPE -> false
                    Integer.TYPE -> 0
                    java.lang.Long.TYPE -> 0L
                    java.lang.Double.TYPE -> 0.0
                    java.lang.Float.TYPE -> 0f
                    else -> null
                }
            } as T

        /** Plays the system: creates the ad screen the SDK asked to start. */
        fun startedAdScreen(context: Context): org.robolectric.android.controller.ActivityController<com.solrivia.mobile.interstitialads.InterstitialAdActivity> =
            org.robolectric.Robolectric.buildActivity(
                com.solrivia.mobile.interstitialads.InterstitialAdActivity::class.java,
                shadowOf(context.applicationContext as android.app.Application).nextStartedActivity,
            ).setup()

        /** The scene view an ad screen shows. */
        fun shownScene(screen: android.app.Activity): com.solrivia.mobile.ads.AdView =
            (screen.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as android.view.ViewGroup)
                .getChildAt(0) as com.solrivia.mobile.ads.AdView

        /** The template view of an ad view showing [text], e.g. its close button. */
        fun templateView(adView: android.view.ViewGroup, text: String): android.view.View =
            (0 until adView.childCount).map { adView.getChildAt(it) }
                .first { it is android.widget.TextView && it.text == text }

        /** The creative WebView of a rendered ad view. */
        fun creativeOf(adView: android.view.ViewGroup): android.webkit.WebView =
            (0 until adView.childCount).map { adView.getChildAt(it) }.filterIsInstance<android.webkit.WebView>().first()

        /** Starts a call that answers through a callback and waits for its answer (null if none came). */
        fun <T> await(start: ((T) -> Unit) -> Unit): T? {
            var result: T? = null
            // A callback called at once sets the result before waitFor, which then returns
            // immediately.
            start { result = it }
            waitFor { result != null }
            return result
        }

        /** Runs the main looper, its clock keeping pace, until [check] holds or 30 s pass. */
        fun waitFor(check: () -> Boolean): Boolean {
            val end = System.currentTimeMillis() + 30_000
            while (!check() && System.currentTimeMillis() < end) {
                // idleFor moves the looper clock 20 ms ahead, so delayed tasks come due; the sleep
                // keeps real time in step.
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
                Thread.sleep(20)
            }
            return check()
        }
    }
}

/**
 * The renderer's part under Robolectric: a page given to a WebView reports the client callbacks
 * (started, committed, finished) as a loaded page would. Used with @Config(shadows = [...]).
 */
@Implements(WebView::class)
class PageLoadingWebView : ShadowWebView() {
    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        performSuccessfulPageLoadClientCallbacks()
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
    }
}
