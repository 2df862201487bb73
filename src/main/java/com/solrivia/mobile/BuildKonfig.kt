/*
 * Fixed build constants: bundle URLs for production and development, the JS environment name, the
 * SDK version and the platform.
 */
package com.solrivia.mobile

object BuildKonfig {
    val BUNDLE_URL: String = "https://sdk.example"
    val BUNDLE_URL_DEV: String = "https://sdk.example"
    val JS_ENV: String = "prod"
    val VERSION: String = "2.2.4"
    val PLATFORM: String = "android"
}
