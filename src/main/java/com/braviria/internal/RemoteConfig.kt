/*
 * Wraps a JSON config and exposes each known key as a lazily parsed nullable value. Each value is
 * null when the key is absent. Otherwise it is the value converted by org.json's opt methods,
 * worked out on first read and then cached. sanitizedJson returns a copy with all those keys
 * removed, so only the remaining entries are left. Since values are cached, a change to
 * originalJson after a value has been read does not show up in that value.
 */
package com.braviria.internal

import org.json.JSONObject

internal class RemoteConfig(val originalJson: JSONObject) {
  /**
   * Each Lazy uses Kotlin's default synchronized mode, so the getter runs at most once even under
   * concurrent first reads.
   */
  val debugEnabled: Lazy<Boolean?> = lazy { getDebugEnabled(this) }
  val debugRemoteEnabled: Lazy<Boolean?> = lazy { getDebugRemoteEnabled(this) }
  val apiHost: Lazy<String?> = lazy { getApiHost(this) }
  val apiUrlPrefix: Lazy<String?> = lazy { getApiUrlPrefix(this) }
  val sessionTimeout: Lazy<Long?> = lazy { getSessionTimeout(this) }
  val prefetchTimeout: Lazy<Long?> = lazy { getPrefetchTimeout(this) }
  val backgroundUrlTimeout: Lazy<Long?> = lazy { getBackgroundUrlTimeout(this) }
  val eventsTimeout: Lazy<Long?> = lazy { getEventsTimeout(this) }
  val eventsMaxRetries: Lazy<Int?> = lazy { getEventsMaxRetries(this) }
  val eventsRetryTimeout: Lazy<Long?> = lazy { getEventsRetryTimeout(this) }
  val eventsBackgroundUrlErrorsEnabled: Lazy<Boolean?> = lazy { getEventsBackgroundUrlErrorsEnabled(this) }
  val eventsErrorServerCallEnabled: Lazy<Boolean?> = lazy { getEventsErrorServerCallEnabled(this) }
  val eventsIsViewEnabled: Lazy<Boolean?> = lazy { getEventsIsViewEnabled(this) }
  val prefetchFileRequestRetries: Lazy<Int?> = lazy { getPrefetchFileRequestRetries(this) }
  val prefetchFileRequestTimeout: Lazy<Long?> = lazy { getPrefetchFileRequestTimeout(this) }
  val adCacheFileRequestRetries: Lazy<Int?> = lazy { getAdCacheFileRequestRetries(this) }
  val adCacheFileRequestTimeout: Lazy<Long?> = lazy { getAdCacheFileRequestTimeout(this) }
  val omidPartnerName: Lazy<String?> = lazy { getOmidPartnerName(this) }
  val omidPartnerVersion: Lazy<String?> = lazy { getOmidPartnerVersion(this) }
  val eventsTemplateReadyTimeout: Lazy<Long?> = lazy { getEventsTemplateReadyTimeout(this) }
  /**
   * The copy is made on first read of sanitizedJson, and later reads return that same object.
   */
  val sanitizedJson: Lazy<JSONObject> = lazy { getSanitizedJson(this) }

  companion object {

    /**
     * Rebuilding from toString makes a separate object, so the removals below never touch
     * originalJson.
     */
    private fun getSanitizedJson(config: RemoteConfig): JSONObject {
      return JSONObject(config.originalJson.toString()).apply {
        // The keys removed here must match the keys the getters below read. A new setting should
        // be added to both lists, or it will also stay in the sanitized copy.
        remove("debugEnabled")
        remove("debugRemoteEnabled")
        remove("apiHost")
        remove("apiUrlPrefix")
        remove("sessionTimeout")
        remove("prefetchTimeout")
        remove("backgroundUrlTimeout")
        remove("eventsTimeout")
        remove("eventsMaxRetries")
        remove("eventsRetryTimeout")
        remove("eventsBackgroundUrlErrorsEnabled")
        remove("eventsErrorServerCallEnabled")
        remove("eventsIsViewEnabled")
        remove("prefetchFileRequestRetries")
        remove("prefetchFileRequestTimeout")
        remove("adCacheFileRequestRetries")
        remove("adCacheFileRequestTimeout")
        remove("omidPartnerName")
        remove("omidPartnerVersion")
        remove("eventsTemplateReadyTimeout")
      }
    }

    private fun getDebugEnabled(config: RemoteConfig): Boolean? {
      // Presence is tested with has first, so a missing key gives null and not the false that
      // optBoolean would return.
      return if (config.originalJson.has("debugEnabled")) {
        config.originalJson.optBoolean("debugEnabled", false)
      } else {
        null
      }
    }

    private fun getDebugRemoteEnabled(config: RemoteConfig): Boolean? {
      return if (config.originalJson.has("debugRemoteEnabled")) {
        // optBoolean also accepts the strings "true" and "false" and gives false for any other
        // value, so a present but malformed key reads as false, not null.
        config.originalJson.optBoolean("debugRemoteEnabled")
      } else {
        null
      }
    }

    private fun getApiHost(config: RemoteConfig): String? {
      return if (config.originalJson.has("apiHost")) {
        config.originalJson.optString("apiHost")
      } else {
        null
      }
    }

    private fun getApiUrlPrefix(config: RemoteConfig): String? {
      return if (config.originalJson.has("apiUrlPrefix")) {
        config.originalJson.optString("apiUrlPrefix")
      } else {
        null
      }
    }

    private fun getSessionTimeout(config: RemoteConfig): Long? {
      // optLong converts numeric strings and gives 0 for anything else, so "5000" reads as 5000
      // and "soon" reads as 0, not null.
      return if (config.originalJson.has("sessionTimeout")) {
        config.originalJson.optLong("sessionTimeout")
      } else {
        null
      }
    }

    private fun getPrefetchTimeout(config: RemoteConfig): Long? {
      return if (config.originalJson.has("prefetchTimeout")) {
        config.originalJson.optLong("prefetchTimeout")
      } else {
        null
      }
    }

    private fun getBackgroundUrlTimeout(config: RemoteConfig): Long? {
      return if (config.originalJson.has("backgroundUrlTimeout")) {
        config.originalJson.optLong("backgroundUrlTimeout")
      } else {
        null
      }
    }

    private fun getEventsTimeout(config: RemoteConfig): Long? {
      return if (config.originalJson.has("eventsTimeout")) {
        config.originalJson.optLong("eventsTimeout")
      } else {
        null
      }
    }

    private fun getEventsMaxRetries(config: RemoteConfig): Int? {
      // optInt cuts off the fraction, so a value of 3.9 gives 3 retries.
      return if (config.originalJson.has("eventsMaxRetries")) {
        config.originalJson.optInt("eventsMaxRetries")
      } else {
        null
      }
    }

    private fun getEventsRetryTimeout(config: RemoteConfig): Long? {
      return if (config.originalJson.has("eventsRetryTimeout")) {
        config.originalJson.optLong("eventsRetryTimeout")
      } else {
        null
      }
    }

    private fun getEventsBackgroundUrlErrorsEnabled(config: RemoteConfig): Boolean? {
      return if (config.originalJson.has("eventsBackgroundUrlErrorsEnabled")) {
        config.originalJson.optBoolean("eventsBackgroundUrlErrorsEnabled")
      } else {
        null
      }
    }

    private fun getEventsErrorServerCallEnabled(config: RemoteConfig): Boolean? {
      return if (config.originalJson.has("eventsErrorServerCallEnabled")) {
        config.originalJson.optBoolean("eventsErrorServerCallEnabled")
      } else {
        null
      }
    }

    private fun getEventsIsViewEnabled(config: RemoteConfig): Boolean? {
      return if (config.originalJson.has("eventsIsViewEnabled")) {
        config.originalJson.optBoolean("eventsIsViewEnabled")
      } else {
        null
      }
    }

    /**
     * The same has check applies here, so a missing key stays null and callers can apply their own
     * default.
     */
    private fun getPrefetchFileRequestRetries(config: RemoteConfig): Int? {
      return if (config.originalJson.has("prefetchFileRequestRetries")) {
        config.originalJson.optInt("prefetchFileRequestRetries")
      } else {
        null
      }
    }

    private fun getPrefetchFileRequestTimeout(config: RemoteConfig): Long? {
      return if (config.originalJson.has("prefetchFileRequestTimeout")) {
        config.originalJson.optLong("prefetchFileRequestTimeout")
      } else {
        null
      }
    }

    private fun getAdCacheFileRequestRetries(config: RemoteConfig): Int? {
      return if (config.originalJson.has("adCacheFileRequestRetries")) {
        config.originalJson.optInt("adCacheFileRequestRetries")
      } else {
        null
      }
    }

    private fun getAdCacheFileRequestTimeout(config: RemoteConfig): Long? {
      return if (config.originalJson.has("adCacheFileRequestTimeout")) {
        config.originalJson.optLong("adCacheFileRequestTimeout")
      } else {
        null
      }
    }

    private fun getOmidPartnerName(config: RemoteConfig): String? {
      // A present string key is returned as is, so an empty string stays empty and does not become
      // null.
      return if (config.originalJson.has("omidPartnerName")) {
        config.originalJson.optString("omidPartnerName")
      } else {
        null
      }
    }

    private fun getOmidPartnerVersion(config: RemoteConfig): String? {
      return if (config.originalJson.has("omidPartnerVersion")) {
        config.originalJson.optString("omidPartnerVersion")
      } else {
        null
      }
    }

    private fun getEventsTemplateReadyTimeout(config: RemoteConfig): Long? {
      return if (config.originalJson.has("eventsTemplateReadyTimeout")) {
        // The same rule holds here: a non-numeric value gives 0, not null.
        config.originalJson.optLong("eventsTemplateReadyTimeout")
      } else {
        null
      }
    }
  }

  /**
   * This prints the whole original JSON, including every key the sanitized copy removes.
   */
  override fun toString(): String {
    return "RemoteConfig $originalJson"
  }
}
