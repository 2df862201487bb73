/*
 * Debug flag: true only when the build's JS_ENV equals "dev" or "local".
 */
package com.solrivia.mobile

internal val IS_DEBUG: Boolean = BuildKonfig.JS_ENV == "dev" || BuildKonfig.JS_ENV == "local"
