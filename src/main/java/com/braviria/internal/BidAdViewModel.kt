package com.braviria.internal

import android.app.Application
import androidx.lifecycle.MutableLiveData
import java.io.File

internal class BidAdViewModel(
  application: Application,
  bidId: String,
  defaultAdsDir: File,
  useCase: AdUseCase,
  var preloadEnabled: Boolean,
) : AdViewState(application, { bidId }, defaultAdsDir, useCase) {
  // The player and view state the page reads through the video bridge
  @Volatile
  var playbackPosition = 0

  @Volatile
  var videoDuration = 0

  @Volatile
  var videoWidth = 0

  @Volatile
  var videoHeight = 0

  @Volatile
  var viewTop = 0

  @Volatile
  var viewLeft = 0

  @Volatile
  var volume = 100

  @Volatile
  var viewWidth = 0

  @Volatile
  var viewHeight = 0

  /** The video file the page asked the player to load. */
  val mutableVideo = MutableLiveData<File>()
  val video = mutableVideo
  val mutableImmediateEvents = MutableLiveData<AdsEvent>()
  val immediateEvents = mutableImmediateEvents

  // ImmediateEvent goes to LiveData through postValue, which works from any thread. If several are
  // posted before the main thread runs, only the latest is delivered. Every other event goes
  // through tryEmit.
  override fun emitEvent(event: AdsEvent) {
    when (event) {
      is ImmediateEvent -> mutableImmediateEvents.postValue(event)
      else -> mutableEvents.tryEmit(event)
    }
  }

  /**
   * The player loads the file of the ad's folder the page names.
   */
  fun loadFile(filename: String) {
    mutableVideo.postValue(File(File(defaultAdsDir, bidId.get()), filename))
  }

  fun loadUri(uri: String) {
    mutableVideo.postValue(File(requireNotNull(android.net.Uri.parse(uri).path) { "No file in $uri" }))
  }
}
