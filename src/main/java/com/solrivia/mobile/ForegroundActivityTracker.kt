package com.solrivia.mobile

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * The activity lifecycle callbacks initialize registers. Nothing in the SDK reads the foreground
 * activity, so no callback keeps anything.
 */
object ForegroundActivityTracker : Application.ActivityLifecycleCallbacks {
    /**
     * Every callback does nothing and keeps no reference to the activity, so registering this
     * object holds no activity alive.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
