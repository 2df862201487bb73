/*
 * Escapes backslashes, backticks and ${ so text can sit inside a JavaScript template literal.
 */
package com.solrivia.mobile.js

@JvmName("escapeValueForJs")
internal fun escapeForJs(value: String) = value.escapeForJs()

internal fun String.escapeForJs(): String = this
    .replace("\\", "\\\\")
    .replace("`", "\\`")
    .replace("\${", "\\\${")
