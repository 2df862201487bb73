package com.solrivia.mobile

import kotlinx.serialization.Serializable

// Typed privacy/consent parameters: COPPA, GDPR, CCPA, GPP, TCF and LGPD signals.
@Serializable
public data class PrivacyParams @JvmOverloads constructor(
    /** COPPA enabled flag. */
    val coppaEnabled: Boolean = false,
    /** Subject to the EU GDPR? */
    val subjectToGdpr: Boolean? = null,
    /** Subject to COPPA? */
    val subjectToCoppa: Boolean? = null,
    /** CCPA consent string. */
    val usPrivacyString: String? = null,
    /** GPP consent string. */
    val gppString: String? = null,
    /** GPP section identifiers. */
    val gppSid: List<Int>? = null,
    /** TCF v2 user consent string. */
    val userConsentString: String? = null,
    /** LGPD (Brazil) applicability. */
    val subjectToLgpd: Boolean? = null,
) {
    /** Overlays the non-null fields of `top` over `this`; `coppaEnabled` is true if either is true. */
    public fun withOverlay(top: PrivacyParams?): PrivacyParams {
        // A null overlay returns this same instance, not a copy.
        if (top == null) return this
        // A non-null value in top always wins, even an empty gppSid list, so an overlay cannot
        // reset a field to null. The OR on coppaEnabled means an overlay can switch COPPA on but
        // never off.
        return PrivacyParams(
            coppaEnabled = top.coppaEnabled || coppaEnabled,
            subjectToGdpr = top.subjectToGdpr ?: subjectToGdpr,
            subjectToCoppa = top.subjectToCoppa ?: subjectToCoppa,
            usPrivacyString = top.usPrivacyString ?: usPrivacyString,
            gppString = top.gppString ?: gppString,
            gppSid = top.gppSid ?: gppSid,
            userConsentString = top.userConsentString ?: userConsentString,
            subjectToLgpd = top.subjectToLgpd ?: subjectToLgpd,
        )
    }
}
