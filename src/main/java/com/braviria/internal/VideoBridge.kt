/*
 * Lets page scripts drive a video player held by a BidAdViewModel and hear back from it. Getters
 * read view model properties directly. Setters and playback commands become events for emitEvent,
 * while loadUri and loadFile call the view model. attachPlayer runs the base attach and launches
 * state and event collectors in the view model scope. It then relays immediateEvents through a
 * MediatorLiveData observed on the web view's lifecycle, dispatching each one wrapped in
 * StateEventWrapper.
 */
package com.braviria.internal

import android.graphics.Color
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

/**
 * Exposes the player API to page scripts under the two names given to JsBridge. Every method casts
 * the attached view model to BidAdViewModel.
 */
internal class VideoBridge : JsBridge(
    className = "APTVideoAndroid",
    wrapperName = "APTVideo"
) {

    override fun attach(webView: WebView, webViewClient: AssetWebViewClient, viewModel: AdViewState) {
        // The cast throws ClassCastException for any other AdViewState, so attach fails before
        // any collector is launched.
        attachPlayer(webView, webViewClient, viewModel as BidAdViewModel)
    }

    // Player API
    @JavascriptInterface
    fun getHeight(): Int {
        return (viewModel as BidAdViewModel).videoHeight
    }

    /**
     * Only the height is given; the width slot is null.
     */
    @JavascriptInterface
    fun setHeight(height: Int) {
        (viewModel as BidAdViewModel).emitEvent(SizeEvent(null, height, 2))
    }

    @JavascriptInterface
    fun getWidth(): Int {
        return (viewModel as BidAdViewModel).videoWidth
    }

    @JavascriptInterface
    fun setWidth(width: Int) {
        (viewModel as BidAdViewModel).emitEvent(SizeEvent(width, null, 4))
    }

    @JavascriptInterface
    fun getTop(): Int {
        return (viewModel as BidAdViewModel).viewTop
    }

    /**
     * Only top is given; left is null.
     */
    @JavascriptInterface
    fun setTop(top: Int) {
        (viewModel as BidAdViewModel).emitEvent(PositionEvent(top, null, 4))
    }

    @JavascriptInterface
    fun getLeft(): Int {
        return (viewModel as BidAdViewModel).viewLeft
    }

    @JavascriptInterface
    fun setLeft(left: Int) {
        (viewModel as BidAdViewModel).emitEvent(PositionEvent(null, left, 2))
    }

    @JavascriptInterface
    fun getBackgroundColor(): String {
        // Integer.toHexString drops leading zeros. For example, -1 gives "#ffffffff", while
        // 0x0000FF gives "#ff".
        return "#${Integer.toHexString((viewModel as BidAdViewModel).backgroundColor)}"
    }

    @JavascriptInterface
    fun setBackgroundColor(colorHex: String) {
        // parseColor throws IllegalArgumentException for an unknown string, so no event is
        // emitted.
        val parseColor = Color.parseColor(colorHex)
        (viewModel as BidAdViewModel).emitEvent(BackgroundColorEvent(EventSource.JS, parseColor))
    }

    @JavascriptInterface
    fun getVolume(): Int {
        return (viewModel as BidAdViewModel).volume
    }

    /**
     * The one value fills both volume fields of VolumeEvent.
     */
    @JavascriptInterface
    fun setVolume(volume: Int) {
        (viewModel as BidAdViewModel).emitEvent(VolumeEvent(EventSource.JS, volume, volume))
    }

    @JavascriptInterface
    fun getCurrentTime(): Float {
        // The position is scaled by 0.001, so 2500 becomes 2.5f; zero or a negative value gives
        // 0f.
        val time = (viewModel as BidAdViewModel).playbackPosition
        return if (time > 0) (time * 0.001).toFloat() else 0f
    }

    @JavascriptInterface
    fun getDuration(): Float {
        // Uses the same scaling as getCurrentTime: 60000 becomes 60.0f, and a non-positive value
        // gives 0f.
        val duration = (viewModel as BidAdViewModel).videoDuration
        return if (duration > 0) (duration * 0.001).toFloat() else 0f
    }

    // Player events
    @JavascriptInterface
    fun setLoop(loop: Boolean) {
        (viewModel as BidAdViewModel).emitEvent(LoopEvent(loop))
    }

    @JavascriptInterface
    fun loadUri(uri: String) {
        (viewModel as BidAdViewModel).loadUri(uri)
    }

    @JavascriptInterface
    fun loadFile(filename: String) {
        (viewModel as BidAdViewModel).loadFile(filename)
    }

    @JavascriptInterface
    fun play() {
        (viewModel as BidAdViewModel).emitEvent(PlayEvent())
    }

    @JavascriptInterface
    fun pause() {
        (viewModel as BidAdViewModel).emitEvent(PauseEvent())
    }

    @JavascriptInterface
    fun resume() {
        (viewModel as BidAdViewModel).emitEvent(ResumeEvent())
    }

    @JavascriptInterface
    fun show() {
        (viewModel as BidAdViewModel).emitEvent(ShowEvent())
    }

    @JavascriptInterface
    fun hide() {
        (viewModel as BidAdViewModel).emitEvent(HideEvent())
    }

    @JavascriptInterface
    fun mute() {
        (viewModel as BidAdViewModel).emitEvent(MuteEvent(EventSource.JS))
    }

    @JavascriptInterface
    fun unmute() {
        (viewModel as BidAdViewModel).emitEvent(UnmuteEvent(EventSource.JS))
    }

    // Bridge Events
    val supportedEventTypes: List<KClass<*>> = listOf(
        LoadEvent::class,
        SeekEvent::class,
        ErrorEvent::class,
        MuteEvent::class,
        CloseEvent::class,
        VideoSizeEvent::class,
        ImmediateEvent::class,
        SizeEvent::class,
        PositionEvent::class,
        BackgroundColorEvent::class,
    )

    fun attachPlayer(webView: WebView, webViewClient: AssetWebViewClient, viewModel: BidAdViewModel) {
        super.attach(webView, webViewClient, viewModel)
        // Both collectors run in viewModelScope and stop when the view model is cleared.
        viewModel.viewModelScope.launch(block = PlayerStateCollector(viewModel, this))
        viewModel.viewModelScope.launch(block = PlayerEventCollector(viewModel, this))

        // Re-publish the player's state events on the web view's lifecycle
        val playerEvents = viewModel.immediateEvents
        // The mediator re-posts each immediateEvents value through MediatorForwarder. LiveData
        // then delivers it only while the web view's owner is at least started.
        val data = MediatorLiveData<ImmediateEvent>()
        data.addSource(playerEvents, ObserverFunction(MediatorForwarder(data)))
        // The !! throws NullPointerException when the web view has no view-tree lifecycle owner,
        // and by then both collectors are already running.
        val owner = webView.findViewTreeLifecycleOwner()!!
        // The it!! throws if a null value is posted to the mediator.
        data.observe(owner, ObserverFunction<ImmediateEvent?> { handleStateEvent(it!!) })
    }

    private fun handleStateEvent(event: ImmediateEvent) {
        // Each state event is wrapped before it goes through the base dispatchEvent.
        dispatchEvent(StateEventWrapper(event))
    }
}
