package com.solrivia.mobile.bannerads

/**
 * Failure handler for the split render; ignores the error.
 */
internal suspend fun ignoreSplitRenderError(t: Throwable) {
    // Intentional no-op.
}
