/*
 * Defines the events a shown ad produces. Each event carries a name and a data map, built from its
 * constructor pairs, which is what the page receives. ImmediateEvent marks player-state snapshots,
 * which the forwarders route differently. StateEventWrapper turns any event into a JsEvent whose
 * data is a JSONObject.
 */
package com.braviria.internal

import org.json.JSONObject

/**
 * Something that happened to a shown ad; [name] and [data] are what the page gets.
 */
internal open class AdsEvent(val name: String, vararg values: Pair<String, Any?>) {
    /**
     * mapOf keeps the order of the pairs, and a repeated key keeps the last value.
     */
    val data: Map<String, Any?> = mapOf(*values)
}

/**
 * Player state events: only the newest one counts.
 */
internal open class ImmediateEvent(name: String, vararg values: Pair<String, Any?>) : AdsEvent(name, *values)

internal enum class EventSource { NATIVE, JS }

internal enum class ErrorLevel { READY, WARNING, ERROR }

/**
 * The level name, such as "WARNING", is always the first data entry; source stays out of data.
 */
internal open class ErrorStatusEvent(val source: EventSource, val level: ErrorLevel, vararg values: Pair<String, Any?>) :
    AdsEvent("error", "level" to level.name, *values)

/**
 * The message is null when the throwable has none.
 */
internal class ErrorEvent(val error: Throwable, level: ErrorLevel, source: EventSource = EventSource.NATIVE) :
    ErrorStatusEvent(source, level, "message" to error.message)

/**
 * The reason may be null; the page then gets a null "reason".
 */
internal class CloseAdEvent(val source: EventSource, val reason: String?) : AdsEvent("closeAd", "reason" to reason)

internal class CloseEvent(val source: EventSource) : AdsEvent("close")

internal class PauseEvent : AdsEvent("pause")

internal class ResumeEvent : AdsEvent("resume")

internal class PlayEvent : AdsEvent("play")

internal class ShowEvent : AdsEvent("show")

internal class HideEvent : AdsEvent("hide")

internal class LoadEvent : AdsEvent("load")

internal class LoopEvent(val loop: Boolean) : AdsEvent("loop", "loop" to loop)

/**
 * source is kept on the object but not put into data, so the page sees only the event name.
 */
internal class MuteEvent(val source: EventSource) : AdsEvent("mute")

internal class UnmuteEvent(val source: EventSource) : AdsEvent("unmute")

internal class VolumeEvent(val source: EventSource, val percent: Int, val volume: Int) :
    AdsEvent("volume", "percent" to percent, "volume" to volume)

/**
 * Sent to the page as "timeupdate". Because it is an ImmediateEvent, MediatorForwarder passes it
 * on.
 */
internal class SeekEvent(val position: Int) : ImmediateEvent("timeupdate", "position" to position)

internal class PlayStateEvent(val playing: Boolean, val position: Int) :
    ImmediateEvent("playstate", "playing" to playing, "position" to position)

internal class PauseStateEvent(val paused: Boolean, val position: Int) :
    ImmediateEvent("pausestate", "paused" to paused, "position" to position)

internal class VideoSizeEvent(val source: EventSource, val width: Int, val height: Int) :
    AdsEvent("videosize", "width" to width, "height" to height)

/**
 * A new size of the ad view; [mask] tells which values are set (4 first, 2 second).
 */
internal class SizeEvent(val width: Int?, val height: Int?, val mask: Int) :
    AdsEvent("size", "width" to width, "height" to height)

internal class PositionEvent(val top: Int?, val left: Int?, val mask: Int) : AdsEvent("position", "top" to top, "left" to left) {
    constructor(source: EventSource, width: Int, height: Int) : this(width, height, 6)
}

internal class BackgroundColorEvent(val source: EventSource, val color: Int) : AdsEvent("backgroundcolor", "color" to color)

/**
 * The orientation goes out by enum name, such as "LANDSCAPE".
 */
internal class ScreenInfoEvent(val orientation: AdDisplayMode, val screen: ScreenSize) :
    AdsEvent("screen", "orientation" to orientation.name, "width" to screen.width, "height" to screen.height)

/**
 * Both open events use the name "open"; only the "external" flag tells them apart.
 */
internal class OpenExternalUriEvent(val uri: String) : AdsEvent("open", "uri" to uri, "external" to true)

internal class OpenJsUriEvent(val uri: String) : AdsEvent("open", "uri" to uri, "external" to false)

/**
 * An event on its way to the page's script.
 */
internal open class JsEvent(val name: String, val data: JSONObject)

/**
 * The data map is copied into a new JSONObject when the wrapper is built.
 */
internal class StateEventWrapper(event: AdsEvent) : JsEvent(event.name, JSONObject(event.data))
