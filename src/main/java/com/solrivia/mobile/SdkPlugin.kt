/*
 * Gives each plugin a name, a mediation source string and a development platform string.
 */
package com.solrivia.mobile

enum class SdkPlugin(val pluginName: String) {
    SDK("sdk"),
    ANDROID("android"),
    IOS("ios"),
    APPLOVIN("applovin"),
    IRONSOURCE("ironsource"),
    ADMOB("admob"),
    GAM("gam");

    val mediationSource: String
        get() = when (this) {
            ADMOB -> "googleadmob"
            GAM -> "googleadmanager"
            APPLOVIN -> "applovinmax"
            IRONSOURCE -> "unitylevelplay"
            else -> "sdk"
        }

    val developmentPlatform: String
        get() = when (this) {
            // The four mediation plugins report android; SDK, ANDROID and IOS report their own
            // pluginName.
            ADMOB, GAM, APPLOVIN, IRONSOURCE -> "android"
            else -> pluginName
        }
}
