package com.solrivia.mobile.ads

/**
 * What the MRAID shim (solrivia_mraid.js) calls on the native side through the "jsBridge"
 * interface. Getters answer JSON text; commands report back with mraid.nativeCallComplete().
 */
interface MraidJsInterface {
    /**
     * Each state carries its MRAID name as lowercase text in `state`. That text, not the constant
     * name, is what the states are called in MRAID.
     */
    enum class State(val state: String) {
        LOADING("loading"),
        DEFAULT("default"),
        EXPANDED("expanded"),
        RESIZED("resized"),
        HIDDEN("hidden"),
    }

    fun getMaxSize(): String
    fun getScreenSize(): String
    fun getDefaultPosition(): String?
    fun getCurrentPosition(): String
    fun onOrientationPropertiesChanged(properties: String?)
    fun getPlacementType(): String?
    fun supports(feature: String?): Boolean
    fun close()
    fun resize()
    fun expand()
    /**
     * Overload of expand that takes a url. Like every string the shim passes in, the url may be
     * null.
     */
    fun expand(url: String?)
    fun open(url: String?)
    /**
     * All three arguments arrive as nullable text, and nothing here returns a value to JavaScript.
     */
    fun javaScriptCallback(handlerHash: String?, method: String?, value: String?)
    fun createCalendarEvent(parameters: String?)
    fun storePicture(url: String?)
    fun playVideo(url: String?)
    fun shouldUseCustomClose(useCustomClose: String?)
    fun getLocation(): String?
    fun getCurrentAppOrientation(): String?
    fun unload()
}
