package com.braviria.internal

import android.app.Application
import android.os.Looper
import com.braviria.BraviriaConfig
import com.braviria.BraviriaParams
import com.braviria.BraviriaStandInServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The SDK's graph for one test, pointed at the stand-in server. */
internal fun testComponent(
    server: BraviriaStandInServer,
    params: BraviriaParams = BraviriaParams(),
    configure: BraviriaConfig.() -> Unit = {},
): AppComponent {
    val app: Application = RuntimeEnvironment.getApplication()
    // configure runs after apiHost is set, so a test can still override any field.
    val config = BraviriaConfig().apply { apiHost = server.apiHost }.apply(configure)
    return AppComponent(ProviderFactory(), AdsFactory, AppModule(), "test-key", app, app, config, params)
}

/** The bound leaves room for the HTTP client's retries with back-off, about 10 s, before a load fails. */
internal fun waitUntil(check: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 30_000
    while (!check() && System.currentTimeMillis() < end) {
        // Runs pending main-looper work between checks; without it, work posted to the main thread
        // never runs under Robolectric.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    // Checked once more, so a check that holds right at the deadline still counts; false means it
    // timed out.
    return check()
}

internal fun BraviriaStandInServer.eventNames() =
    bodiesOf("event").map { it.getJSONObject("data").getString("eventName") }

/** Forgets the process-wide SDK state so a test can initialize it again. */
internal fun resetSdk() {
    // Clearing the held component and both init flags lets a later initialize run the full path
    // again.
    AppComponentHolder::class.java.getDeclaredField("component").apply { isAccessible = true }.set(AppComponentHolder, null)
    (com.braviria.Braviria.getInstance() as BraviriaImpl).initialized.set(false)
    com.elneren.adapters.custom.braviria.BraviriaCenter::class.java.getDeclaredField("wasInitCalled")
        .apply { isAccessible = true }.setBoolean(com.elneren.adapters.custom.braviria.BraviriaCenter, false)
}
