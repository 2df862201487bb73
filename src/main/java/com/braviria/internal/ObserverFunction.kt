package com.braviria.internal

import androidx.lifecycle.Observer

/**
 * Observer that invokes a single function. The observed value is passed as the single argument of
 * the function.
 */
internal class ObserverFunction<P0>(private val function: (P0) -> Unit) : Observer<P0> {
    /**
     * LiveData calls this on the main thread. The value is passed unchanged, including null when
     * P0 is nullable.
     */
    override fun onChanged(value: P0) {
        function.invoke(value)
    }
}
