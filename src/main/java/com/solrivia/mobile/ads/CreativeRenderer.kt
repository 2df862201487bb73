package com.solrivia.mobile.ads

import com.solrivia.mobile.ads.scene.Scene

/**
 * 通用的素材渲染 + fallback 流程：
 * - 用 scenes 渲染一次
 * - 失败且存在 fallbackScene → 上报 BadCreative，再用 fallbackScene 渲染一次
 * - fallback 成功 → 上报 FallbackShown
 * - 没有 fallbackScene → 直接返回首次结果
 *
 * 注意：只能 fallback 一次；fallbackScene 自身失败也直接返回。
 */
suspend fun <T> renderWithFallback(
    adService: AdService,
    scenes: List<Scene>,
    fallbackScene: Scene?,
    isSuccess: (T) -> Boolean,
    errorOf: (T) -> String,
    render: suspend (List<Scene>) -> T
): T {
    val first = render(scenes)
    if (isSuccess(first)) return first
    // With no fallback, the first failure is returned without being logged.
    val fb = fallbackScene ?: return first

    CreativeLog.badCreative(adService, errorOf(first))

    // The fallback is rendered alone. If it also fails, no second log is sent.
    val second = render(listOf(fb))
    if (isSuccess(second)) {
        CreativeLog.fallbackShown(adService)
    }
    return second
}
