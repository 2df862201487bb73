/*
 * Declares a suspending device-data lookup and a synchronous screen virtual width and height pair.
 */
package com.solrivia.mobile.ads

interface DeviceDataService {

    suspend fun getDeviceData(): DeviceData

    fun getScreenVirtualWidthAndHeight(): Pair<Int, Int>

}
