/*
 * Gives each error the SDK reports its own AptError subclass with a fixed code. Every AdError
 * shares code 10011 with ShowError, so the code alone cannot tell them apart; the subclass and the
 * message can. toAptError turns any Throwable into an AptError and passes AptErrors through
 * unchanged.
 */
package com.braviria.internal

import com.braviria.ads.AptError

/*
 * The errors the SDK reports. Codes: 1 load failed, 2 not initialized, 3 no fill, 19 the ad screen
 * couldn't start, 10011 the ad couldn't be shown, 10018 already showing, 10019 already finished,
 * 10020 not loaded, 10022 the ad had failed before, 20011 no WebView.
 */

internal class LoadError(message: String?, cause: Throwable?) : AptError(1, message, cause)

internal class NotInitializedError : AptError(2, "Braviria SDK is not initialized")

internal class NoFillError : AptError(3, "No ad to show")

internal class AdScreenStartError(cause: Throwable) : AptError(19, "Couldn't start the ad screen: ${cause.message}", cause)

internal class ShowError(message: String) : AptError(10011, message)

internal class AlreadyShowingError : AptError(10018, "The ad is already showing")

internal class AlreadyFinishedError : AptError(10019, "The ad was already shown")

internal class NotReadyError : AptError(10020, "The ad is not loaded")

internal class FailedBeforeError : AptError(10022, "The ad failed before")

internal class WebViewUnavailableError : AptError(20011, "WebView is not available")

/**
 * A failure while the ad is on screen.
 */
internal open class AdError(message: String, cause: Throwable? = null) : AptError(10011, message, cause)

/**
 * Keeps the player's what and extra numbers in the message, which description returns. For
 * example, what=1 and extra=-1004 give "Video player error: what=1, extra=-1004".
 */
internal class PlayerError(what: Int, extra: Int) : AdError("Video player error: what=$what, extra=$extra") {
    val description: String get() = message!!
}

internal class LoopError(cause: Throwable) : AdError("Couldn't change player loop", cause)

internal class PauseError(cause: Throwable) : AdError("Couldn't pause video", cause)

internal class ResumeError(cause: Throwable) : AdError("Couldn't resume video", cause)

internal class MuteError(cause: Throwable) : AdError("Couldn't mute player", cause)

internal class UnmuteError(cause: Throwable) : AdError("Couldn't unmute player", cause)

internal class VolumeError(cause: Throwable) : AdError("Couldn't change player volume", cause)

internal class EmulatedTapException(cause: Throwable) : AdError("Couldn't emulate tap", cause)

/**
 * Falls back to the cause's toString when its message is null, so the message is never null.
 */
internal class WrappedException(cause: Throwable) : AdError(cause.message ?: cause.toString(), cause)

internal class OpenFailure(message: String, cause: Throwable) : AdError(message, cause)

/**
 * Anything that is not already an AptError becomes a code 1 LoadError. For example, an IOException
 * with no message gets its toString as the message.
 */
internal fun Throwable.toAptError(): AptError = this as? AptError ?: LoadError(message ?: toString(), this)
