/*
 * Holds optional age and gender shared process-wide, exposed to Java as static properties.
 */
package com.solrivia.mobile

object UserData {
    @JvmStatic
    var age: Int? = null

    @JvmStatic
    var gender: String? = null
}
