/*
 * Turns analytics events, network failures and URL hits into request messages and passes each one
 * to the MessageSender. The limits on every message come from the remote config and fall back to
 * fixed numbers when the config or the key is missing. trackError does not send anything itself:
 * when the matching config flag is on, it builds a new Event describing the failure and sends it
 * back through track.
 */
package com.braviria.internal

import java.net.URL
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * Tracks event and events errors and schedules them for async sending
 */
internal class EventTracker(
  private val config: ConfigResolver,
  val sendingQueue: MessageSender,
) : CoroutineScope {
  /**
   * The supervisor job stops one failing child coroutine from cancelling the tracker's other
   * children.
   */
  override val coroutineContext: CoroutineContext =
    SupervisorJob() + CoroutineName("EventTracker") + Threading.defaultDispatcher.value

  /**
   * Add event to queue
   * **/
  fun track(event: Event) {
    AdsLogger.EVENT.log { describeEvent(event) }

    val message = MessageFactory.create(event) {
      applyEventDefaults(this@EventTracker, this)
    }

    sendingQueue.send(message)
  }

  /**
   * Add an event for network error to queue
   * **/
  fun trackError(
    message: ApiRequest,
    error: ApiException,
  ) {
    AdsLogger.EVENT.log { describeNetworkError(message, error) }

    when (message.type) {
      ApiRequestType.EVENT -> {
        val url = message.endpoint
        // A missing config or flag counts as off, so error events are sent only when the flag is
        // true, and an endpoint that is null or empty is skipped.
        val enabled = config.remoteConfig?.eventsErrorServerCallEnabled?.value ?: false
        if (enabled && !url.isNullOrEmpty()) {
          track(
            Event(
              "error_server_call",
              params = mapOf(
                "url" to url,
                "errorCode" to error.code,
                "errorReason" to (error.message ?: "Unknown"),
              ),
            ),
          )
        }
      }
      ApiRequestType.URL -> {
        val url = message.url
        // Same rule for URL failures: no config, or no flag, means nothing is tracked.
        val enabled = config.remoteConfig?.eventsBackgroundUrlErrorsEnabled?.value ?: false
        if (enabled && url != null) {
          track(
            Event(
              "error_url_open",
              params = mapOf(
                "url" to url.toString(),
                "errorCode" to error.code,
                "errorReason" to (error.message ?: "Unknown"),
              ),
            ),
          )
        }
      }
    }
  }

  /**
   * Add [URL] invocation to queue
   * **/
  fun trackUrl(
    url: URL,
    isBackground: Boolean,
    tries: Int,
  ) {
    val message = MessageFactory.create(url) {
      applyUrlDefaults(isBackground, tries, this@EventTracker, this)
    }

    sendingQueue.send(message)
  }

  private companion object {
    fun describeEvent(event: Event) = "Tracking event with name: ${event.name}, params: ${event.params}"

    fun describeNetworkError(
      message: ApiRequest,
      error: ApiException,
    ) = "EventTracker," +
      " tracked network error - message: $message;" +
      " error: $error"

    fun applyEventDefaults(
      tracker: EventTracker,
      data: RequestBuilder,
    ) {
      data.apply {
        // Without config the fallbacks are timeout 60000, 100 retries and retry timeout 120000.
        timeout = tracker.config.remoteConfig?.eventsTimeout?.value ?: 60000L
        maxRetries = tracker.config.remoteConfig?.eventsMaxRetries?.value ?: 100
        retryTimeout = tracker.config.remoteConfig?.eventsRetryTimeout?.value ?: 120000L
      }
    }

    /**
     * URL messages set foreground, retries and timeout only, so they keep the builder's default
     * retry timeout.
     */
    fun applyUrlDefaults(
      isBackground: Boolean,
      maxRetries: Int,
      tracker: EventTracker,
      data: RequestBuilder,
    ) {
      data.apply {
        foreground = !isBackground
        // A tries value below one is raised to one, so tries = 0 or -3 still gives maxRetries = 1.
        this.maxRetries = maxRetries.coerceAtLeast(1)
        timeout = tracker.config.remoteConfig?.backgroundUrlTimeout?.value ?: 60000L
      }
    }
  }
}
