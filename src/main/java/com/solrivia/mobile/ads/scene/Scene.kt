/*
 * Serializable sealed base where each subclass must supply a possibly null SceneType.
 */
package com.solrivia.mobile.ads.scene

import kotlinx.serialization.Serializable

@Serializable
sealed class Scene {
    abstract val type: SceneType?
}
