package com.braviria

/**
 * Developer settings. A null value leaves the choice to the remote config or the built-in default.
 */
class BraviriaConfig {
    var debugEnabled: Boolean? = null
    var apiHost: String? = null
    var apiUrlPrefix: String? = null
    /**
     * Like the other fields, null here defers to the remote config or default.
     */
    var prefetchTimeout: Long? = null
    var sessionTimeout: Long? = null
}
