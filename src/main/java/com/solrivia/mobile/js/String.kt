package com.solrivia.mobile.js

/**
 * For template literals; backslashes go first so later escapes aren't doubled.
 */
internal fun String.escapeForJs() = this
    .replace("\\", "\\\\")
    .replace("`", "\\`")
    .replace("\${", "\\\${")
