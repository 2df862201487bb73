package com.braviria.ads

import android.app.Activity
import android.app.Application
import android.webkit.WebView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.braviria.BraviriaStandInServer
import com.braviria.R
import com.braviria.internal.EventBridge
import com.braviria.internal.VideoBridge
import com.braviria.internal.resetSdk
import com.braviria.internal.ads.ui.BraviriaActivity
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Stand-in for the ad side of the Braviria server on localhost: "api/ad" answers an ad built from
 * the request (its page and video under /files, its win and loss URLs under /win and /loss); every
 * other request goes to [BraviriaStandInServer] (config, events, prefetch).
 */
class BraviriaAdStandIn : BraviriaStandInServer() {
    /**
     * One counter across all ad types, starting at 1: the first ad is "ad-1-interstitial" and a
     * second banner ad is "ad-2-banner".
     */
    private val served = AtomicInteger()

    /** Ad request bodies, and the paths of the file, win and loss requests. */
    val adRequests = CopyOnWriteArrayList<JSONObject>()
    val hits = CopyOnWriteArrayList<String>()

    /** The next ad requests answered with no ad. */
    val noFill = AtomicInteger()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath ?: ""
        return when {
            // Ad requests are answered here and never reach super, so they are not added to
            // received and get no appKey check.
            path == "/api/ad" -> {
                // The body must be JSON with data.adType, or building the answer throws.
                val body = JSONObject(request.body.readUtf8())
                adRequests.add(body)
                // Same countdown as refuseEvents. An empty JSON object is the no-ad answer.
                if (noFill.getAndUpdate { if (it > 0) it - 1 else 0 } > 0) json(JSONObject()) else json(adFor(body))
            }
            path.startsWith("/files/") -> {
                hits.add(path)
                // Only ".html" paths get PAGE; every other file, the video included, gets
                // placeholder bytes.
                MockResponse().setBody(if (path.endsWith(".html")) PAGE else "video-bytes")
            }
            path.startsWith("/win/") || path.startsWith("/loss/") -> {
                // The full path with its query is recorded, so a loss reason such as
                // "?reason=SKIP_SHOWING" can be checked.
                hits.add(request.path!!)
                MockResponse()
            }
            else -> super.dispatch(request)
        }
    }

    private fun adFor(body: JSONObject): JSONObject {
        val id = "ad-${served.incrementAndGet()}-${body.getJSONObject("data").getString("adType")}"
        return JSONObject()
            .put("idAd", id)
            .put("winUrl", "$apiHost/win/$id")
            .put("lossUrl", "$apiHost/loss/$id")
            .put("files", JSONArray()
                .put(JSONObject().put("name", "index.html").put("url", "$apiHost/files/$id/index.html"))
                .put(JSONObject().put("name", "video.mp4").put("url", "$apiHost/files/$id/video.mp4")))
    }

    /**
     * Starts the SDK singleton afresh against this server and brings the app to the foreground.
     */
    fun startSdk(app: Application, appKey: String = "app-key-ads") {
        // Clears the singleton left by an earlier test before it is set up again.
        resetSdk()
        val sdk = com.braviria.Braviria.getInstance()
        // apiHost is set before initialize so that the first config request already goes to this
        // server.
        sdk.getConfig().apiHost = apiHost
        sdk.initialize(app, appKey)
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    companion object {
        const val PAGE = "<html><body><p>An ad</p></body></html>"

        /** Opens the ad screen the app's [host] activity was asked to start. */
        internal fun openAdScreen(host: Activity): ActivityController<BraviriaActivity> {
            // Takes the next started intent off the host, so each call answers a different start.
            val intent = shadowOf(host).nextStartedActivity
            // setup takes the ad screen through create, start and resume.
            return Robolectric.buildActivity(BraviriaActivity::class.java, intent).setup()
        }

        internal fun webView(screen: ActivityController<BraviriaActivity>): WebView = screen.get().findViewById<WebView>(R.id.web_view)!!

        /** The page's bridges, as its script reaches them. */
        internal fun pageEvents(web: WebView) = shadowOf(web).getJavascriptInterface("APTEventAndroid") as EventBridge

        internal fun pageVideo(web: WebView) = shadowOf(web).getJavascriptInterface("APTVideoAndroid") as VideoBridge
    }
}
