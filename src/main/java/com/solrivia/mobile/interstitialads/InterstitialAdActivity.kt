/*
 * Shows scene views that are prepared before the activity exists. start parks the views and props
 * in companion fields, and onCreate takes them and clears the fields, so a hand-off is consumed
 * once. The live activity is held through a weak reference, so switchScene and dismiss can reach
 * it without keeping it alive; both do nothing when no ad screen is showing.
 */
package com.solrivia.mobile.interstitialads

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout
import com.solrivia.mobile.ads.AdView
import java.lang.ref.WeakReference

/**
 * The fullscreen screen of an interstitial or rewarded ad: shows one of the loaded scene views at
 * a time and reports display and close through the show events.
 */
class InterstitialAdActivity : Activity() {

    /**
     * preventSystemClose defaults to true, so back does nothing unless it is explicitly false; a
     * null background falls back to black.
     */
    data class Props(
        val preventSystemClose: Boolean? = true,
        val backgroundColor: Int? = null,
        val events: AdDialog.ShowEvents = AdDialog.ShowEvents(),
    )

    private lateinit var container: FrameLayout
    private var views: List<AdView> = emptyList()
    private var props = Props()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sceneViews = pendingViews
        val showProps = pendingProps
        pendingViews = emptyList()
        pendingProps = null
        // Without views or props the activity reports an error when it can and finishes without
        // showing anything.
        if (sceneViews.isEmpty() || showProps == null) {
            showProps?.events?.onError?.invoke("nothing to show")
            finish()
            return
        }
        views = sceneViews
        props = showProps
        container = FrameLayout(this)
        container.setBackgroundColor(showProps.backgroundColor ?: Color.BLACK)
        setContentView(container)
        // Registered before the first scene shows, so a switch or dismiss arriving during display
        // reaches this instance.
        current = WeakReference(this)
        showScene(0)
        showProps.events.onDisplayed?.invoke()
    }

    private fun showScene(index: Int) {
        // An out-of-range index is ignored and leaves the current scene in place.
        val view = views.getOrNull(index) ?: return
        container.removeAllViews()
        (view.parent as? ViewGroup)?.removeView(view)
        container.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The system back gesture closes the ad only when the ad allows it.
        if (props.preventSystemClose == false) {
            @Suppress("DEPRECATION")
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // container is lateinit and stays unset when onCreate finished early, hence the check.
        if (::container.isInitialized) container.removeAllViews()
        // Clears the shared reference only if it still points here, so a newer ad screen stays
        // reachable.
        if (current?.get() === this) current = null
        // Close is reported only for a screen that had views, so an early finish reports the error
        // alone.
        if (views.isNotEmpty()) props.events.onDialogClose?.invoke()
        super.onDestroy()
    }

    companion object {
        private var pendingViews: List<AdView> = emptyList()
        private var pendingProps: Props? = null
        private var current: WeakReference<InterstitialAdActivity>? = null

        fun start(context: Context, sceneViews: List<AdView>, props: Props) {
            pendingViews = sceneViews
            pendingProps = props
            val intent = Intent(context, InterstitialAdActivity::class.java)
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        fun switchScene(scene: Int) {
            current?.get()?.showScene(scene)
        }

        fun dismiss() {
            current?.get()?.finish()
        }
    }
}
