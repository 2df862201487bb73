package com.solrivia.mobile.bannerads

import com.solrivia.mobile.ads.AdView

/**
 * Destroys every [AdView] in [sceneViews] one after another.
 * Each destroy is wrapped in `runCatching` so a scene that throws on
 * its own destroy path doesn't break the cleanup of its siblings.
 */
private suspend fun destroySceneViews(sceneViews: List<AdView>) {
    // Errors are dropped without logging; views are destroyed one at a time in list order.
    sceneViews.forEach { view -> runCatching { view.destroy() } }
}
