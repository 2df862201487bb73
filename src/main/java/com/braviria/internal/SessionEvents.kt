package com.braviria.internal

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

internal sealed interface SessionEvent {
    data object Started : SessionEvent
    data object Stopped : SessionEvent
}

/**
 * The app's foreground and background moves, taken from the process lifecycle. First read on the
 * main thread, where the observer is added; the last move is replayed to a late collector.
 */
internal object SessionEvents : DefaultLifecycleObserver {
    /**
     * replay = 1 keeps the last move for new collectors. The 16 extra slots let tryEmit return
     * without waiting on slow collectors; it drops the move only when every slot is taken.
     */
    private val mutableEvents = MutableSharedFlow<SessionEvent>(replay = 1, extraBufferCapacity = 16)

    val events: SharedFlow<SessionEvent> = mutableEvents.asSharedFlow()

    init {
        // If the process is already started, addObserver calls onStart straight away, so the
        // replay slot holds Started from the first read.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    override fun onStart(owner: LifecycleOwner) {
        mutableEvents.tryEmit(SessionEvent.Started)
    }

    override fun onStop(owner: LifecycleOwner) {
        mutableEvents.tryEmit(SessionEvent.Stopped)
    }
}

/**
 * Starts the adapter's impression listening once the remote config allows it.
 */
internal class ImpressionListeningTask(private val adapter: BraviriaMediationAdapter) {
    suspend fun run() {
        // Suspends while configFlow emits; each config goes to ImpressionConfigCollector.
        adapter.configManager.configFlow.collect(ImpressionConfigCollector(adapter))
    }
}

/**
 * Tidies the sending queue's folder before the queue is read.
 */
internal class QueueCleanupTask(private val eventTracker: EventTracker) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        StorageCleanupTask(eventTracker.sendingQueue.storage).cleanup()
    }
}
