/*
 * Holds the values an app sets for the SDK; each one is null, or UNKNOWN for the gender, until it
 * is set. Every field is a plain mutable property except mrgsDeviceId, which is read and written
 * through an explicit getter and setter. UserGender gives each gender a numeric id.
 */
package com.braviria

/**
 * Device, consent and user values the app hands to the SDK; they are sent with each request.
 */
class BraviriaParams {
    private var mrgsDeviceId: String? = null

    fun getMrgsDeviceId(): String? = mrgsDeviceId

    fun setMrgsDeviceId(value: String?) {
        mrgsDeviceId = value
    }

    var deviceAndroidId: String? = null
    var deviceImei: String? = null
    var deviceMac: String? = null
    var consentString: String? = null
    var tcfGdprApplies: Boolean? = null
    var tcfConsentString: String? = null
    var gppSectionsApplies: String? = null
    var gppConsentString: String? = null
    var usPrivacyConsentString: String? = null
    var isAgeRestrictedUser: Boolean? = null
    var userEmail: String? = null
    var userGender: UserGender = UserGender.UNKNOWN
    var userAge: Int? = null
    var userMyGamesId: String? = null
    var userId: String? = null
}

enum class UserGender(val id: Int) {
    UNKNOWN(0),
    MALE(1),
    FEMALE(2),
}
