/*
 * Opens a URL in a Custom Tab that shows the page title and hides the URL bar on scroll, reporting
 * whether the launch went through. A null or blank URL returns false without launching anything.
 * Any Throwable from parsing or launching is caught and also returns false, so callers can fall
 * back to another opener.
 */
package com.solrivia.mobile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent

object AndroidEmbeddedURLOpener {

    fun openUrl(context: Context, url: String?): Boolean {
        return url.takeUnless { it.isNullOrBlank() }?.let {
            try {
                openInCustomTabs(context, it)
                true
            } catch (_: Throwable) {
                false
            }
        } ?: return false
    }

    private fun openInCustomTabs(context: Context, url: String) {
        val uri = Uri.parse(url)
        val customTabsIntent = CustomTabsIntent.Builder()
            .setShowTitle(true)
            .setUrlBarHidingEnabled(true)
            .build()
        if (context !is Activity) {
            // Starting an activity from a context that is not an Activity requires a new task;
            // without this flag the launch throws and openUrl returns false.
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        customTabsIntent.launchUrl(context, uri)
    }
}
