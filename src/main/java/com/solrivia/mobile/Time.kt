package com.solrivia.mobile

/** Current wall-clock time in milliseconds. */
internal fun solriviaNowMs(): Long = System.currentTimeMillis()
