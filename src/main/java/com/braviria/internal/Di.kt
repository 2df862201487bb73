package com.braviria.internal

/**
 * The dependency graph as the SDK's classes see it.
 */
abstract class DiComponent {
    internal abstract fun inject(instance: BraviriaImpl)
}

/**
 * A class that reads its dependencies from the graph.
 */
interface DiProvider {
    val di: DiComponent
}

/**
 * The ads module of [AppComponent].
 */
internal class AppModule

/**
 * A value read when needed, e.g. the current session.
 */
internal fun interface ValueSource<T> {
    /**
     * Read on every get(), so callers see the current value, not one captured when they were
     * built.
     */
    fun get(): T
}
