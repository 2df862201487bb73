package com.braviria.internal

import android.app.Application

import com.braviria.BraviriaConfig
import com.braviria.BraviriaParams

internal object ComponentProvider2 {

    private var component: AppComponent? = null

    fun getComponent(
        application: Application,
        appKey: String,
        config: BraviriaConfig,
        params: BraviriaParams
    ): AppComponent {
        if (component == null) {
            synchronized(this) {
                if (component == null) {
                    component = DaggerAppComponent.builder()
                        .appKey(appKey)
                        .application(application)
                        .context(application)
                        .config(config)
                        .params(params)
                        .build()
                }
            }
        }
        return component!!
    }
}
