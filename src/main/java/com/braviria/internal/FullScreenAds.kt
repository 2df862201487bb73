/*
 * Implements interstitial and rewarded ads and the settings used to show them full screen. Setting
 * a show listener wraps it in an adapter that implements AdShowCallback. The interstitial adapter
 * forwards displayed, hidden, clicked and display-failed events to the app on the main thread and
 * drops the rest. ActivitySettings carries the immersive flag through a Parcel, and
 * Window.setImmersive hides or shows the system bars from it.
 */
package com.braviria.internal

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.Window
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment
import com.braviria.ads.AptError
import com.braviria.ads.InterstitialAd
import com.braviria.ads.InterstitialAdShowListener
import com.braviria.ads.RewardedAd
import com.braviria.ads.RewardedAdShowListener

internal class InterstitialAdImpl : BaseAdvertising(), InterstitialAd {
    override val adType = AdFormat.INTERSTITIAL

    /**
     * Each call replaces the previous adapter; a null listener leaves none.
     */
    override fun setOnAdShowListener(listener: InterstitialAdShowListener?) {
        this.listener = listener?.let { InterstitialAdListenerAdapter(this, it) }
    }
}

internal class RewardedAdImpl : BaseAdvertising(), RewardedAd {
    override val adType = AdFormat.REWARDED

    override fun setOnAdShowListener(listener: RewardedAdShowListener?) {
        this.listener = listener?.let { RewardedAdListenerAdapter(this, it) }
    }
}

/**
 * What happens to a shown ad, as AdResultReceiver hands it on.
 */
internal interface AdShowCallback {
    fun notifyStarted()
    fun notifyShowSucceeded()
    fun notifyDisplayed()
    fun notifyEnded()
    fun notifyHidden()
    fun notifyClicked()
    fun notifyRewarded()
    fun notifyNoop()
    fun notifyDisplayFailed(error: AptError)
}

/**
 * Forwards the events an interstitial has to its listener on the main thread.
 */
internal class InterstitialAdListenerAdapter(
    private val ad: InterstitialAdImpl,
    private val listener: InterstitialAdShowListener,
) : AdShowCallback {
    /**
     * These five events have no matching interstitial listener method, so they are dropped.
     */
    override fun notifyStarted() = Unit
    override fun notifyShowSucceeded() = Unit
    override fun notifyEnded() = Unit
    override fun notifyRewarded() = Unit
    override fun notifyNoop() = Unit
    /**
     * Posted to the main thread, so the listener may touch views whatever thread reported the
     * event.
     */
    override fun notifyDisplayed() = Threading.runOnMainThread { listener.onAdDisplayed(ad) }
    override fun notifyHidden() = Threading.runOnMainThread { listener.onAdHidden(ad) }
    override fun notifyClicked() = Threading.runOnMainThread { listener.onAdClicked(ad) }
    override fun notifyDisplayFailed(error: AptError) = Threading.runOnMainThread { listener.onAdDisplayFailed(ad, error) }
}

/**
 * What BraviriaActivity needs to show an ad.
 */
internal class ContentStarter(
    val bidId: String,
    val settings: ActivitySettings,
    val extras: Bundle,
    val fragmentClass: Class<out Fragment>,
)

internal class ActivitySettings(val immersive: Boolean) : Parcelable {
    /**
     * Written as 1 or 0; createFromParcel reads 1 back as true and any other value as false.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeInt(if (immersive) 1 else 0)

    override fun describeContents() = 0

    /**
     * Named CREATOR so the Parcelable machinery can find it as the class's static CREATOR field.
     */
    companion object CREATOR : Parcelable.Creator<ActivitySettings> {
        override fun createFromParcel(source: Parcel) = ActivitySettings(source.readInt() == 1)

        override fun newArray(size: Int) = arrayOfNulls<ActivitySettings>(size)
    }
}

/**
 * Immersive: the system bars hide and come back on a swipe.
 */
internal fun Window.setImmersive(immersive: Boolean) {
    val controller = WindowCompat.getInsetsController(this, decorView)
    if (immersive) {
        // Set before hiding, so a swipe brings the bars back for a while instead of leaving them
        // shown for good.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    } else {
        controller.show(WindowInsetsCompat.Type.systemBars())
    }
}
