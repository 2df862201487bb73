package com.solrivia.mobile.interstitialads

import com.solrivia.mobile.ads.scene.Color
import com.solrivia.mobile.ads.scene.Scene
import kotlinx.serialization.Serializable

/**
 * AdDialog 负责接管插页广告的生命周期：加载、展示、切换场景等。
 */
interface AdDialog {
  /**
   * All callbacks are optional and default to null, so callers pass only the ones they handle.
   */
  data class Events(
    /**
     * 场景点击。
     */
    val onClick: ((sceneIndex: Int, elementIndex: Int) -> Unit)? = null,

    /**
     * WebView 中的点击跳转。
     */
    val onWebViewClick: ((sceneIndex: Int, url: String) -> Unit)? = null,

    /**
     * 加载或展示过程中发生的错误。
     */
    val onError: ((sceneIndex: Int, message: String) -> Unit)? = null,
  )

  /**
   * Sealed with only LoadSuccess and LoadFailure, so a when over a load result is exhaustive
   * without an else branch.
   */
  sealed class LoadResult
  object LoadSuccess : LoadResult()
  data class LoadFailure(val error: String) : LoadResult()

  /**
   * 预热对话框。
   *
   * @param loadProps 预热参数
   * @param events 事件回调
   * @return 预热结果
   */
  suspend fun load(loadProps: LoadProps, events: Events): LoadResult

  /**
   * Unlike Events, these callbacks carry no scene index. Each one is optional and defaults to
   * null.
   */
  data class ShowEvents(
    /**
     * 弹窗被关闭。
     */
    val onDialogClose: (() -> Unit)? = null,

    /**
     * 广告实际展示。
     */
    val onDisplayed: (() -> Unit)? = null,

    /**
     * 展示过程中触发的错误。
     */
    val onError: ((message: String) -> Unit)? = null,
  )

  /**
   * 显示广告。
   *
   * @param props 展示参数
   */
  fun show(props: ShowProps, events: ShowEvents)

  fun switchScene(scene: Int)

  /**
   * 主动关闭当前对话框。
   */
  fun dismiss()

  /**
   * 彻底销毁底层资源。
   */
  fun destroy() {
    // no-op
  }

  /**
   * 对话框预热参数。
   */
  @Serializable
  data class LoadProps(
    val scenes: List<Scene>? = null,
  )

  /**
   * 对话框展示参数。
   */
  @Serializable
  data class ShowProps(
    /**
     * 是否拦截系统关闭手势（默认拦截）。
     */
    val preventSystemClose: Boolean? = true,
    /**
     * 背景颜色。
     */
    val backgroundColor: Color? = null,
  )
}
