/*
 * Loads each web view scene of an ad into its own view, keeps the results, and passes the
 * successful views to a full-screen activity on show. A load builds and loads every view before
 * replacing the stored results, so show only has something to display after a load whose first
 * scene succeeded. Dismiss and destroy tear the stored views down again.
 */
package com.solrivia.mobile.interstitialads

import android.content.Context
import com.solrivia.mobile.ads.AdView
import com.solrivia.mobile.ads.WebViewChannel
import com.solrivia.mobile.ads.scene.WebViewScene
import com.solrivia.mobile.js.ktx.toColor

internal class AndroidAdDialog(
    private val context: Context,
    private val webViewChannel: WebViewChannel
) : AdDialog {

    /**
     * Results of the last accepted load; failed entries stay in the list, but only successful
     * views are destroyed or shown.
     */
    private var sceneResults: List<AdView.LoadResult> = emptyList()

    override suspend fun load(
        props: AdDialog.LoadProps,
        events: AdDialog.Events
    ): AdDialog.LoadResult {
        // Scenes that are not WebViewScene are dropped before indexing, so event indexes count
        // only web view scenes: for scenes [other, web], the web scene reports index 0.
        val results: List<AdView.LoadResult> = props.scenes
            ?.filterIsInstance<WebViewScene>()
            ?.mapIndexed { index, scene ->
                val view = InterstitialView(context, scene, webViewChannel)
                view.onClick = { elementIndex ->
                    events.onClick?.invoke(index, elementIndex)
                }
                view.onWebViewClick = { url ->
                    events.onWebViewClick?.invoke(index, url)
                }
                // Switching and closing are routed through this dialog, so they reach the running
                // activity, and closing also destroys the stored views.
                view.onSwitchScene = { targetScene ->
                    switchScene(targetScene)
                }
                view.onCloseClick = { dismiss() }
                val loadResult = view.load()
                if (loadResult is AdView.LoadFailure) {
                    events.onError?.invoke(index, loadResult.error)
                }

                loadResult
            } ?: emptyList()

        if (results.isEmpty()) {
            // An empty load also discards views from an earlier load.
            destroySceneViews()
            return AdDialog.LoadFailure("scenes is empty")
        }

        return when (val first = results.first()) {
            is AdView.LoadSuccess -> {
                // Views from the previous load are destroyed before the new set replaces them.
                destroySceneViews()
                sceneResults = results
                AdDialog.LoadSuccess
            }

            is AdView.LoadFailure -> {
                // When the first scene fails, the whole load is rejected, so the new scenes that
                // did load are destroyed along with the previously held ones.
                destroyViews(results)
                destroySceneViews()
                AdDialog.LoadFailure(first.error)
            }
        }
    }

    override fun destroy() {
        destroySceneViews()
    }

    private fun destroySceneViews() {
        destroyViews(sceneResults)
        sceneResults = emptyList()
    }

    private fun destroyViews(views: List<AdView.LoadResult>) {
        views.filterIsInstance<AdView.LoadSuccess>().forEach {
            // One view failing to destroy does not stop the rest.
            runCatching {
                it.view.destroy()
            }
        }
    }

    override fun show(
        props: AdDialog.ShowProps,
        events: AdDialog.ShowEvents
    ) {
        // Show needs a prior successful load, with no dismiss or destroy since.
        if (sceneResults.isEmpty()) {
            events.onError?.invoke("nothing loaded")
            return
        }

        val sceneViews = sceneResults
            .filterIsInstance<AdView.LoadSuccess>()
            .map { it.view }

        if (sceneViews.isEmpty()) {
            events.onError?.invoke("nothing loaded")
            return
        }

        InterstitialAdActivity.start(
            context = context,
            sceneViews = sceneViews,
            props = InterstitialAdActivity.Props(
                preventSystemClose = props.preventSystemClose,
                backgroundColor = props.backgroundColor?.toColor(),
                events = events
            )
        )
    }

    override fun switchScene(scene: Int) {
        InterstitialAdActivity.switchScene(scene)
    }

    override fun dismiss() {
        InterstitialAdActivity.dismiss()
        destroySceneViews()
    }
}
