/*
 * Hosts an ad's fragment full screen. start packs the fragment class name, a data bundle holding
 * the callback and bid ID, and the activity settings under "extras"; onCreate reads them back and
 * builds the fragment by reflection. A failing base onCreate is reported to the callback with code
 * 3, while other start failures just finish the activity. Each time the window regains focus, the
 * immersive setting from the extras is applied again.
 */
package com.braviria.internal.ads.ui

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.os.ResultReceiver
import android.view.WindowManager
import androidx.annotation.CallSuper
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.BundleCompat
import androidx.fragment.app.Fragment
import com.braviria.Braviria
import com.braviria.R
import com.braviria.internal.ActivitySettings
import com.braviria.internal.AdScreenStartError
import com.braviria.internal.AdsLogger
import com.braviria.internal.ContentStarter
import com.braviria.internal.setImmersive

internal class BraviriaActivity : AppCompatActivity(R.layout.braviria_activity_layout) {

    /**
     * Null when extras, data or the callback is missing, so later sends are skipped rather than
     * throwing.
     */
    private val callbackReceiver: ResultReceiver? by lazy {
        try {
            val data = intent.getBundleExtra("extras")!!.getBundle("data")!!
            requireNotNull(BundleCompat.getParcelable(data, "callback", ResultReceiver::class.java))
        } catch (e: Exception) {
            null
        }
    }

    @Suppress("TooGenericExceptionCaught")
    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
        } catch (e: Exception) {
            AdsLogger.ADS.logError(e) { "Couldn't call super#onCreate in BraviriaActivity" }
            // The cause travels to the caller wrapped in AdScreenStartError under the "error" key.
            val extras = Bundle().apply { putSerializable("error", AdScreenStartError(e)) }
            // Result code 3 reports the failed start to the caller
            callbackReceiver?.send(3, extras)
            finish()
            return
        }
        window.setFlags(
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        )
        // Finishes without telling the callback when the SDK is not initialized.
        if (!Braviria.getInstance().isInitialized) {
            finish()
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Short edges mode, from API 28, lets the window draw into the display cutout area.
            window.attributes?.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

        // After a recreation the fragment manager has restored the fragment, so a new one is only
        // added on a fresh start.
        if (supportFragmentManager.fragments.isEmpty()) {
            try {
                val bundle = intent.getBundleExtra("extras") ?: error("Extras cannot be null")
                val className = bundle.getString("fragment") ?: error("Fragment cannot be null")
                @Suppress("UNCHECKED_CAST")
                val fragmentClass = Class.forName(className) as Class<out Fragment>
                val data = bundle.getBundle("data")
                // add has the fragment manager instantiate the class and gives it data as its
                // arguments.
                supportFragmentManager.beginTransaction()
                    .add(R.id.content_frame, fragmentClass, data)
                    .commit()
            } catch (e: Exception) {
                AdsLogger.ADS.logError(e) { "Couldn't start BraviriaActivity" }
                // This failure is only logged; the callback hears nothing.
                finish()
            }
        }
    }

    @CallSuper
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            ((intent.getBundleExtra("extras") ?: return).getParcelable<Parcelable>("activity_settings") as? ActivitySettings)
                ?.let {
                    window.setImmersive(it.immersive)
                }
        }
    }

    companion object {
        /**
         * Opens the ad screen; [callback] hears what happens to the ad.
         */
        fun start(activity: Activity, starter: ContentStarter, callback: ResultReceiver) {
            // Copies starter.extras so adding the callback and bid ID leaves the starter's bundle
            // as it was.
            val data = Bundle(starter.extras).apply {
                putParcelable("callback", callback)
                putString("bid_id", starter.bidId)
            }
            val extras = Bundle().apply {
                putString("fragment", starter.fragmentClass.name)
                putBundle("data", data)
                putParcelable("activity_settings", starter.settings)
            }
            activity.startActivity(Intent(activity, BraviriaActivity::class.java).putExtra("extras", extras))
        }
    }
}
