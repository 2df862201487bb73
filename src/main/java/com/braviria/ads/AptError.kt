package com.braviria.ads

/**
 * An error the SDK reports to the app; [code] tells the kind (the MAX adapter maps it).
 */
open class AptError(val code: Int, message: String?, cause: Throwable? = null) : Exception(message, cause)
