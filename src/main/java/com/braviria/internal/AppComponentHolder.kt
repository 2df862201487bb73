/*
 * Holds one process-wide AppComponent, built from the arguments of the first parameterised call
 * and shared by every later caller. The no-argument getter only reads it and never builds it.
 */
package com.braviria.internal

import android.app.Application

import com.braviria.BraviriaConfig
import com.braviria.BraviriaParams

internal object AppComponentHolder {

    @Volatile
    private var component: AppComponent? = null

    fun getComponent(
        application: Application,
        appKey: String,
        config: BraviriaConfig,
        params: BraviriaParams
    ): AppComponent {
        // Double-checked locking. The volatile field lets the unlocked read skip the lock once the
        // component exists. The second check under the lock stops two racing threads from each
        // building one. Arguments passed after the first build are ignored.
        if (component == null) {
            synchronized(this) {
                if (component == null) {
                    component = AppComponent(
                        ProviderFactory(),
                        AdsFactory,
                        AppModule(),
                        appKey,
                        application,
                        application,
                        config,
                        params
                    )
                }
            }
        }
        return component!!
    }

    /**
     * The component built by the first initialize; throws before that.
     */
    fun getComponent(): AppComponent =
        component ?: throw IllegalStateException("Braviria SDK is not initialized")
}
