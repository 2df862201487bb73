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
  // Progress
  @Volatile
  var pendingCount = 0

  @Volatile
  var readyCount = 0

  @Volatile
  var loadedCount = 0

  @Volatile
  var failedCount = 0

  @Volatile
  var shownCount = 0

  @Volatile
  var closedCount = 0

  @Volatile
  var maxProgress = 100

  @Volatile
  var viewWidth = 0

  @Volatile
  var viewHeight = 0

  val mutableState = MutableLiveData<BidAdState>()
  val state = mutableState
  val mutableEvents2 = MutableLiveData<AdsEvent>()
  val events2 = mutableEvents2

  // ImmediateEvent goes to LiveData through postValue, which works from any thread. If several are
  // posted before the main thread runs, only the latest is delivered. Every other event goes
  // through tryEmit.
  override fun emitEvent(event: AdsEvent) {
    when (event) {
      is ImmediateEvent -> mutableEvents2.postValue(event)
      else -> mutableEvents.tryEmit(event)
    }
  }

  /**
   * The player loads the file of the ad's folder the page names.
   */
  fun loadFile(filename: String) {
    mutableState.postValue(File(File(defaultAdsDir, bidId.get()), filename))
  }

  fun loadUri(uri: String) {
    mutableState.postValue(File(requireNotNull(android.net.Uri.parse(uri).path) { "No file in $uri" }))
  }
}
