/*
 * Serializable scene holding web content to display (base URL, inline HTML, timeout, template
 * elements) plus ad-related extensions and MRAID settings.
 */
package com.solrivia.mobile.ads.scene

import com.solrivia.mobile.ads.mraid.MraidEnv
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Under polymorphic Scene decoding, the "WebView" name selects this class; every field defaults,
 * so absent keys still decode, and clickBrowser goes through its own serializer.
 */
@SerialName("WebView")
@Serializable
public data class WebViewScene(
    override val type: SceneType? = SceneType.WEB_VIEW,
    public val baseUrl: String? = null,
    public val html: String? = null,
    public val timeoutMsec: Long? = null,
    public val template: List<Element>? = null,
    public val skadn: BidExtSkadn? = null,
    public val aak: BidExtAak? = null,
    public val mraidEnv: MraidEnv? = null,
    @Serializable(with = ClickBrowserSerializer::class) public val clickBrowser: BidExtClickBrowser? = null,
) : Scene()
