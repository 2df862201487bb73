package com.solrivia.mobile.ktx

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens the url in the app that handles it, outside the host app. */
fun Context.openExternalLink(url: String) {
    // NEW_TASK lets a non-activity context start this. Throws ActivityNotFoundException when no
    // app handles the url.
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
