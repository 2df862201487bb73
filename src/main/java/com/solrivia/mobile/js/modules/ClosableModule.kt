package com.solrivia.mobile.js.modules

/** A bridge module that holds resources until closed. */
interface ClosableModule {
    /**
     * Releases what the module holds. The module is not meant to be used afterwards.
     */
    fun close()
}
