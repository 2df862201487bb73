package com.braviria.internal

import com.braviria.BraviriaStandInServer
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventQueueTest {
    private val server = BraviriaStandInServer()
    private lateinit var component: AppComponent
    private lateinit var tracker: EventTracker
    private lateinit var queue: MessageSender

    @Before
    fun start() {
        server.start()
        component = testComponent(server)
        (component.configProvider.get() as ConfigResolver).remoteConfig =
            RemoteConfig(JSONObject().put("eventsRetryTimeout", 100).put("eventsMaxRetries", 3))
        tracker = component.eventTrackerDelegate.get()
        queue = component.sendingQueueProvider.get() as MessageSender
        queue.isStopped = false
    }

    @After
    fun stop() = server.stop()

    private fun stored() = queue.storage.getStoredMessageIds()

    @Test
    fun trackedEventIsStoredSentAndDeleted() = runBlocking {
        tracker.track(Event("level_up", mapOf("level" to 2)))
        // Tracking stores the message asynchronously, so the test waits for it before processing.
        assertTrue(waitUntil { stored().size == 1 })

        queue.processQueue()

        assertEquals(listOf("level_up"), server.eventNames())
        assertEquals(2, server.bodiesOf("event").single().getJSONObject("data").getJSONObject("eventParams").getInt("level"))
        assertTrue(stored().isEmpty())
    }

    @Test
    fun refusedSendIsKeptAndRetriedAfterTheRetryTimeout() = runBlocking {
        // The first send and the HTTP client's own three retries.
        server.refuseEvents.set(4)
        tracker.track(Event("purchase"))
        assertTrue(waitUntil { stored().size == 1 })

        queue.processQueue()
        val id = stored().single()
        // One processQueue absorbed all four refusals, and the message is kept with a retry count
        // of 1.
        assertEquals(1, queue.storage.getMessage(id)!!.retries)
        // An immediate second pass sends nothing, because the 100 ms retry timeout has not yet
        // passed, so the count stays at 4.
        queue.processQueue()
        assertEquals(4, server.eventNames().size)

        // After 150 ms the retry is due, the fifth send is accepted, and the message is deleted.
        Thread.sleep(150)
        queue.processQueue()
        assertEquals(5, server.eventNames().size)
        assertTrue(stored().isEmpty())
    }

    @Test
    fun finalRefusalDropsTheMessage() = runBlocking {
        server.refuseEvents.set(1)
        // A 404 ends the message at once: it is removed without a retry and reported on
        // failedMessages as NotFoundException.
        server.refuseCode = 404
        tracker.track(Event("purchase"))
        assertTrue(waitUntil { stored().size == 1 })

        queue.processQueue()

        assertTrue(stored().isEmpty())
        assertTrue(queue.failedMessages.replayCache.single().second is NotFoundException)
    }

    @Test
    fun answerReadByACancelledSendEndsInItsCancellation() = runBlocking {
        // A real answer is fetched first, outside the coroutine that is cancelled.
        val answer = component.httpClientProvider.get().post("${server.apiHost}/api/event") {
            setBody(JSONObject().put("appKey", "test-key").toString())
        }
        val responses = ResponseFactory(component.networkStatsProvider.get())
        var outcome: Result<SendResult>? = null
        launch {
            // cancel() marks the job as cancelled; the test expects handleResponse to end with
            // CancellationException rather than a send result or another error.
            cancel()
            outcome = runCatching { responses.handleResponse(ApiRequest(endpoint = "event"), answer) }
        }.join()
        assertTrue(outcome!!.exceptionOrNull() is CancellationException)
    }

    @Test
    fun backgroundQueueSendsOnlyWithinTheSendingWindow() = runBlocking {
        tracker.track(Event("late"))
        assertTrue(waitUntil { stored().size == 1 })
        // Stopped and with its last activity 60 s ago, the queue is outside its sending window and
        // sends nothing.
        queue.isStopped = true
        queue.lastActivityTime = System.currentTimeMillis() - 60_000

        queue.processQueue()
        assertTrue(server.eventNames().isEmpty())

        // Refreshing lastActivityTime brings the queue back inside the window, so the same message
        // is sent.
        queue.lastActivityTime = System.currentTimeMillis()
        queue.processQueue()
        assertEquals(listOf("late"), server.eventNames())
    }

    @Test
    fun cleanupDropsEmptyFilesAndMovesLeftoverTempFiles() = runBlocking {
        val dir = queue.storage.queueDirectory.value
        // Expected outcomes: the empty "1-empty" is deleted, "2-left.tmp" has no final file and
        // becomes "2-left", and "3-done.tmp" next to an existing "3-done" leaves only "3-done".
        File(dir, "1-empty").createNewFile()
        File(dir, "2-left.tmp").writeText("x")
        File(dir, "3-done").writeText("y")
        File(dir, "3-done.tmp").writeText("z")

        StorageCleanupTask(queue.storage).cleanup()

        assertEquals(listOf("2-left", "3-done"), dir.list()!!.sorted())
    }
}
