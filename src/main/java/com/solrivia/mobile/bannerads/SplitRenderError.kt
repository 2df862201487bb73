package com.solrivia.mobile.bannerads

/**
 * Failure handler for the split render; ignores the error.
 */
private suspend fun ignoreSplitRenderError(t: Throwable) {
    // Intentional no-op.
}
