/*
 * Holds the state of one shown ad for its screen and page. startSync reads the page, puts the
 * SDK's script into it on an IO dispatcher and hands the result to observers through status. Calls
 * from the page come in through sendEvent, getVolumePercent and openUri. sendEvent fans named
 * events out to one flow per kind, and outcomes, failures included, are also pushed to the shared
 * events flow. finishEvents watches that flow to report when the ad ends.
 */
package com.braviria.internal

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.media.AudioManager
import android.net.Uri
import androidx.core.net.toUri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.braviria.ads.AptError
import com.safedk.android.utils.Logger
import java.io.File
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** View model that keeps the state of a shown ad. */
internal abstract class AdViewState(
    application: Application,
    val bidId: ValueSource<String>,
    val defaultAdsDir: File,
    val useCase: AdUseCase
) : AndroidViewModel(application) {

    val mutableStatus: MutableLiveData<AdViewStatus<*>> = MutableLiveData()
    val status: LiveData<AdViewStatus<*>> = mutableStatus

    val mutableOpened: MutableLiveData<Unit> = MutableLiveData()
    val opened: LiveData<Unit> = mutableOpened

    /**
     * Replays the latest event to each new collector and buffers 20 more for slow ones, 21 in all;
     * past that, tryEmit fails.
     */
    val mutableEvents: MutableSharedFlow<AdsEvent> = MutableSharedFlow(
        replay = INITIAL_STATE,
        extraBufferCapacity = QUEUE_SIZE
    )
    val events: SharedFlow<AdsEvent> = mutableEvents.asSharedFlow()

    @Volatile
    var backgroundColor: Int = Color.BLACK

    @Volatile
    var displayMode: AdDisplayMode = AdDisplayMode.AUTO

    @Volatile
    var screenSize: ScreenSize = ScreenSize.UNKNOWN

    @Volatile
    var bounds: Rect = Rect()

    var adListener: AdListener? = null

    @Volatile var initialized: Boolean = false

    /**
     * The tryEmit result is dropped, so an event that finds the buffer full is lost without
     * notice.
     */
    open fun emitEvent(event: AdsEvent) {
        mutableEvents.tryEmit(event)
    }

    /**
     * These flows have no replay: an emit with no collector is gone, and a late collector sees
     * only later events.
     */
    val shownEvents = MutableSharedFlow<Unit>(extraBufferCapacity = QUEUE_SIZE)
    val clickEvents = MutableSharedFlow<Unit>(extraBufferCapacity = QUEUE_SIZE)
    val rewardEvents = MutableSharedFlow<Unit>(extraBufferCapacity = QUEUE_SIZE)
    val completionEvents = MutableSharedFlow<Unit>(extraBufferCapacity = QUEUE_SIZE)
    val closeRequests = MutableSharedFlow<Unit>(extraBufferCapacity = QUEUE_SIZE)

    /**
     * The ad ends: null when the page closed it, else the error that ended it.
     */
    val finishEvents: LiveData<AptError?> = events
        .filter { it is CloseEvent && it.source == EventSource.JS || it is ErrorEvent && it.level == ErrorLevel.ERROR }
        .map { (it as? ErrorEvent)?.error?.toAptError() }
        .asLiveData()

    /**
     * An event of the page ("shown", "click", "complete", "close"): tracked, then acted on. A
     * completed rewarded ad earns the reward.
     */
    fun sendEvent(event: Event) {
        (ComponentProvider.component as AppComponent).eventTrackerDelegate.get().track(event)
        // Every event is tracked first, whatever its name; names other than these four are only
        // tracked.
        when (event.name) {
            "shown" -> shownEvents.tryEmit(Unit)
            "click" -> clickEvents.tryEmit(Unit)
            "complete" -> {
                completionEvents.tryEmit(Unit)
                // Completion goes out before the reward, and only rewarded ads get a reward.
                if (useCase == AdUseCase.REWARDED) rewardEvents.tryEmit(Unit)
            }
            "close" -> {
                closeRequests.tryEmit(Unit)
                // The close from the page also goes to events with source JS, which finishEvents
                // turns into a null end.
                emitEvent(CloseEvent(EventSource.JS))
            }
        }
    }

    /**
     * Reads the ad's page with the SDK's script in it; [status] gets it.
     */
    fun startSync() {
        // viewModelScope runs on the main thread, so status is set there once the IO work returns;
        // the job stops when the view model is cleared.
        viewModelScope.launch {
            try {
                val source = (ComponentProvider.component as AppComponent).adsRepository.get()
                val html = withContext(Threading.limitedIoDispatcher.value) { HtmlScriptInjector(source, bidId.get()).inject() }
                mutableStatus.value = AdViewStatus(html)
            } catch (e: Exception) {
                AdsLogger.ADS.logError(e) { "Couldn't read the ad page" }
                // An ERROR level event here ends the ad through finishEvents.
                emitEvent(ErrorEvent(AdError("Couldn't read the ad page", e), ErrorLevel.ERROR))
            }
        }
    }

    /**
     * Float division keeps the fraction until toInt truncates it: volume 7 of 15 gives 46.67, so
     * 46.
     */
    fun getVolumePercent() = try {
        (getApplication<Application>().getSystemService(Context.AUDIO_SERVICE) as AudioManager).let {
            val max = it.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat()
            val current = it.getStreamVolume(AudioManager.STREAM_MUSIC)
            (current / max * 100).toInt()
        }
    } catch (e: Exception) {
        val throwable = WrappedException(e)
        AdsLogger.ADS.logError(throwable) { "Couldn't get system volume" }
        // Level ERROR means finishEvents ends the ad on this failure, while the call still returns
        // 100 to the page.
        emitEvent(ErrorEvent(throwable, ErrorLevel.ERROR, source = EventSource.JS))
        100
    }

    fun openUri(isExternal: Boolean, uri: String) {
        try {
            if (isExternal) {
                // The open event is emitted before the launch, so it goes out even when the launch
                // then fails.
                emitEvent(OpenExternalUriEvent(uri))
            } else {
                emitEvent(OpenJsUriEvent(uri))
            }

            val intent = Intent(Intent.ACTION_VIEW, uri.toUri()).apply {
                // Needed because the application context, not an activity, starts it.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            safedk_Context_startActivity(getApplication(), intent)

            mutableOpened.postValue(Unit)
        } catch (e: Exception) {
            val encodedUrl = Uri.encode(uri)
            val message = encodedUrl.let {
                if (isExternal) {
                    "Couldn't open by external: $it"
                } else {
                    "Couldn't open by JS: $it"
                }
            }
            val throwable = OpenFailure(message, e)
            AdsLogger.ADS.logError(throwable) { message }
            // WARNING level lies outside the finishEvents filter, so a failed open does not end
            // the ad.
            emitEvent(ErrorEvent(throwable, ErrorLevel.WARNING, source = EventSource.JS))
        }
    }

    internal companion object {

        private const val INITIAL_STATE = 1

        private const val QUEUE_SIZE = 20

        @JvmStatic
        fun safedk_Context_startActivity(context: Context, intent: Intent?) {
            // Logs a debug line naming the call, then starts the activity; a null intent does
            // nothing.
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            context.startActivity(intent)
        }
    }
}
