package com.braviria

import com.braviria.internal.Threading
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

/**
 * Stand-in for the Braviria API server, on localhost. Each answer is
 * built from the request: "config" answers the remote config for the app key the request
 * carries, "event" and "log" take the message, "prefetch" lists no files.
 */
open class BraviriaStandInServer : Dispatcher() {
    private val server = MockWebServer()

    /** Every request received: path and JSON body. */
    val received = CopyOnWriteArrayList<Pair<String, JSONObject>>()

    /** The next sends to "event" that get a 500 answer. */
    val refuseEvents = AtomicInteger(0)

    /** When set, "config" gets a 403 answer. */
    @Volatile
    var refuseConfig = false

    /** The answer code of a refused "event" send. */
    @Volatile
    var refuseCode = 500

    /** The remote config answered; "appKey" is set from the request. */
    var config = JSONObject()

    /** The SDK's apiHost for this server. */
    val apiHost: String get() = "http://127.0.0.1:${server.port}"

    fun start() = apply {
        // The dispatcher is set before start so that the first request is already answered by
        // dispatch.
        server.dispatcher = this
        server.start()
    }

    /**
     * First lets the SDK's one worker thread run the work that the test queued on it. That thread
     * is shared by every test in the JVM, and work left on it after a test can wait forever on a
     * preferences write that Robolectric drops between tests.
     */
    fun stop() {
        val drained = CountDownLatch(1)
        // The latch counts down only after everything queued earlier on that single thread has
        // run. The wait is capped at 10 seconds, and the server shuts down either way.
        Threading.singleThreadDispatcher.value.executor.execute(drained::countDown)
        drained.await(10, TimeUnit.SECONDS)
        server.shutdown()
    }

    fun bodiesOf(endpoint: String) = received.filter { it.first.endsWith("/$endpoint") }.map { it.second }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath ?: ""
        // A blank body becomes an empty object, which has no appKey and so gets a 400 answer.
        val text = request.body.readUtf8()
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        received.add(path to body)
        val appKey = body.optString("appKey")
        // Branches are tried in order, so a missing appKey gets 400 even for config while
        // refuseConfig is set.
        return when {
            !path.startsWith("/api/") -> MockResponse().setResponseCode(404)
            appKey.isEmpty() -> MockResponse().setResponseCode(400)
            path == "/api/config" && refuseConfig -> MockResponse().setResponseCode(403)
            // A copy is answered, so putting the request's appKey never changes the shared config.
            path == "/api/config" -> json(JSONObject(config.toString()).put("appKey", appKey))
            // The count never drops below 0. Set to 2, the next two event sends get refuseCode and
            // the third gets an empty JSON answer.
            path == "/api/event" && refuseEvents.getAndUpdate { if (it > 0) it - 1 else 0 } > 0 ->
                MockResponse().setResponseCode(refuseCode)
            path == "/api/event" || path == "/api/log" -> json(JSONObject())
            path == "/api/prefetch" -> json(JSONObject().put("items", org.json.JSONArray()))
            else -> MockResponse().setResponseCode(404)
        }
    }

    protected fun json(json: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(json.toString())
}
