package com.solrivia.mobile

/**
 * Process-wide holder of the current init params, the mediation plugin and the advertising id.
 */
object InitParamsHolder {
    @Volatile
    var params: InitParams? = null

    @Volatile
    var sdkPlugin: SdkPlugin = SdkPlugin.SDK

    @Volatile
    private var _ifa: String? = null
    val ifa: String?
        get() = _ifa

    /**
     * Only setIfa writes the id. The volatile field makes a new value visible to other threads at
     * once.
     */
    fun setIfa(ifa: String?) {
        _ifa = ifa
    }
}
