/*
 * Loads bundled JavaScript files from the app's assets as strings, with one fixed asset name for
 * each public getter.
 */
package com.solrivia.mobile.ads

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ScriptSource(private val context: Context) {
    private suspend fun getScript(name: String): String {
        // Reads on the IO dispatcher, and use closes the reader even when reading throws.
        return withContext(Dispatchers.IO) {
            context.assets.open(name)
                .bufferedReader().use {
                it.readText()
            }
        }
    }

    suspend fun getMraidScript() = getScript("solrivia_mraid.js")

    suspend fun getOmsdkScript() = getScript("solrivia_omsdk_v1.js")

    suspend fun getSolriviaScript(): String = getScript("solrivia.js")
}
