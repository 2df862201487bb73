package com.solrivia.mobile.js.modules

import kotlinx.coroutines.Job

/**
 * A js interface for retrieving application data.
 */
public interface AppDataService {
    /**
     * Fetches the application data.
     *
     * @param onPayload the callback method to receive the app data
     */
    public fun getAppData(onPayload: suspend (String) -> Unit): Job
}
