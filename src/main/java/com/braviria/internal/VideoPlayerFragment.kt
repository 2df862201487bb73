/*
 * Base fragment that plays video in a VideoView and reports playback through open hooks for
 * subclasses. onViewCreated wires the view's error, prepared, layout and completion callbacks. On
 * prepare, the MediaPlayer gets the stored looping flag, volume and resume position and is kept.
 * One scheduler thread then starts polling the position every 100 ms, handing each value to seekTo
 * on the main thread. Completion and view destruction stop the polling.
 */
package com.braviria.internal

import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.annotation.CallSuper
import androidx.annotation.WorkerThread
import androidx.fragment.app.Fragment
import com.braviria.R
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

internal open class VideoPlayerFragment : Fragment {

    protected lateinit var videoView: VideoView
    protected var videoViewGroup: ViewGroup? = null

    @Volatile
    protected var mediaPlayer: MediaPlayer? = null

    /**
     * True after the volume last dropped to zero, so onMuted and onUnmuted fire only when the
     * muted state changes.
     */
    protected var wasMuted = false

    protected open var isLooping = false

    /**
     * Last polled position in ms, or -1 before any poll; written from the polling thread, hence
     * volatile.
     */
    @Volatile
    protected var currentPosition = -1

    @Volatile
    protected open var duration = -1

    protected val updateIntervalMs = 100L

    private var volume = 100
    /**
     * Level to restore after unmuting; set on each mute or unmute transition.
     */
    protected var lastNonZeroVolume = 100

    private val positionExecutor: ScheduledExecutorService =
        Executors.newScheduledThreadPool(1)

    /**
     * Never reset, so at most one polling task is ever scheduled.
     */
    private val isPositionUpdating = AtomicBoolean(false)
    /**
     * When true, the next preparePlayer reads the duration and calls onDurationKnown, resetting
     * the flag there.
     */
    protected val needsDurationUpdate = AtomicBoolean(false)

    constructor() : super()
    constructor(contentLayoutId: Int) : super(contentLayoutId)

    @Suppress("TooGenericExceptionCaught")
    override fun onDestroyView() {
        // Polling stops first, since its task posts through requireView(), which has no view to
        // return once this call completes.
        stopPositionUpdates()
        releasePlayer()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        videoViewGroup = view.findViewById(R.id.video_view_group)
        // A layout without video_view fails here with IllegalArgumentException; video_view_group
        // may be absent and then stays null.
        videoView = (view.findViewById<VideoView>(R.id.video_view)
            ?: throw IllegalArgumentException("Required value was null."))
            .apply {
                // The default false from onPlayerError tells VideoView the error was not handled.
                setOnErrorListener { mp, what, extra -> onPlayerError(mp, what, extra) }
                setOnPreparedListener(::preparePlayer)
                addOnLayoutChangeListener(::onViewLayoutChange)
                setOnCompletionListener(::onPlayerReset)
            }
    }

    @CallSuper
    protected open fun onLayoutChanged(view: View, size: ViewSize) {
        // Default implementation does nothing
    }

    private fun onViewLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        onLayoutChanged(view, ViewSize(left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom))
    }

    /**
     * Applies the volume (0..100) to the player and reports mute state changes.
     */
    fun applyVolume(volume: Int) {
        // The hooks run in finally, so even if setVolume throws, this.volume is set and listeners
        // are informed. For example, 70 then 0 stores lastNonZeroVolume 70 and calls onMuted; then
        // 40 stores 40 and calls onUnmuted.
        val oldVolume = this.volume
        try {
            this.volume = volume
            val level = volume * 0.01f
            mediaPlayer?.setVolume(level, level)
        } finally {
            onVolumeChanged(oldVolume, volume)
            if (volume <= 0 && !wasMuted) {
                wasMuted = true
                if (oldVolume > 0) {
                    lastNonZeroVolume = oldVolume
                }
                onMuted()
            } else if (volume > 0 && wasMuted) {
                wasMuted = false
                lastNonZeroVolume = volume
                onUnmuted()
            }
        }
    }

    protected fun isPlaying() = videoView.isPlaying

    protected fun isPausedMidVideo() =
        !videoView.isPlaying && currentPosition > 1 && currentPosition < duration

    @WorkerThread
    protected fun updateVideoPosition() {
        try {
            if (mediaPlayer == null || !videoView.isPlaying) return
            val currentPosition = videoView.currentPosition
            if (currentPosition >= 0) {
                this.currentPosition = currentPosition
                // seekTo runs later on the main thread with the value captured here, not the
                // field, which may have moved on by then.
                requireView().post {
                    seekTo(currentPosition)
                }
            }
        } catch (e: Exception) {
            AdsLogger.ADS.logError(e) { "Couldn't updateVideoCurrentPosition" }
        }
    }

    protected open fun seekTo(position: Int) {
        // Default implementation does nothing
    }

    @CallSuper
    protected open fun onPlayerError(mediaPlayer: MediaPlayer, what: Int, extra: Int): Boolean {
        return false
    }

    @CallSuper
    protected open fun onVolumeChanged(old: Int, new: Int) {
        // Default implementation does nothing
    }

    /**
     * Called when the volume drops to zero.
     */
    @CallSuper
    protected open fun onMuted() {
        // Default implementation does nothing
    }

    /**
     * Called when the volume is raised above zero again after being muted.
     */
    @CallSuper
    protected open fun onUnmuted() {
        // Default implementation does nothing
    }

    @CallSuper
    protected open fun onPlaybackReady() {
        // Default implementation does nothing
    }

    @CallSuper
    protected open fun onDurationKnown() {
        // Default implementation does nothing
    }

    @Suppress("TooGenericExceptionCaught")
    private fun onPlayerReset(mediaPlayer: MediaPlayer) {
        if (this.mediaPlayer === mediaPlayer) {
            this.mediaPlayer = null
        }
        stopPositionUpdates()
        releasePlayer()
        onPlaybackReady()
    }

    private fun startPositionUpdates() {
        if (isPositionUpdating.compareAndSet(false, true)) {
            positionExecutor.scheduleWithFixedDelay(
                { if (isDetached && !positionExecutor.isShutdown) stopPositionUpdates() else updateVideoPosition() },
                0, updateIntervalMs, TimeUnit.MILLISECONDS
            )
        }
    }

    private fun stopPositionUpdates() {
        try {
            positionExecutor.shutdownNow()
        } catch (e: Exception) {
            AdsLogger.ADS.logError(e) { "Couldn't stop scheduledObserver" }
        }
    }

    @Suppress("TooGenericExceptionCaught")
    private fun releasePlayer() {
        try {
            mediaPlayer?.release()
        } catch (e: Exception) {
            AdsLogger.ADS.logError(e) { "Couldn't release MediaPlayer" }
        } finally {
            mediaPlayer = null
        }
    }

    @Suppress("TooGenericExceptionCaught")
    private fun preparePlayer(mediaPlayer: MediaPlayer) {
        releasePlayer()
        try {
            mediaPlayer.isLooping = this.isLooping
            // The stored percent becomes a 0..1 level; for example, 40 gives 0.4f.
            val volume = volume * 0.01f
            mediaPlayer.setVolume(volume, volume)
            val currentPosition = currentPosition
            if (currentPosition > 0) {
                // From API 26 the SEEK_CLOSEST mode is requested; older versions only have the int
                // overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mediaPlayer.seekTo(
                        currentPosition.toLong(),
                        MediaPlayer.SEEK_CLOSEST
                    )
                } else {
                    mediaPlayer.seekTo(currentPosition)
                }
            }
        } catch (e: Exception) {
            AdsLogger.ADS.logError(e) { "Couldn't pre-setup settings for MediaPlayer" }
        }
        // Kept even if the setup above threw, so polling and hooks still run with this player.
        this.mediaPlayer = mediaPlayer
        // Reported before position updates start: the page's state events are merged while they
        // wait for the main thread, so a first time update could otherwise replace this one.
        onPlaybackReady()
        startPositionUpdates()
        // compareAndSet consumes the request, so the duration is read once per request.
        if (needsDurationUpdate.compareAndSet(true, false)) {
            duration = mediaPlayer.duration
            onDurationKnown()
        }
    }
}
