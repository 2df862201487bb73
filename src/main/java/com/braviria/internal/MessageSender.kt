/*
 * Keeps a persistent outgoing message queue and drains it from one dedicated low-priority thread.
 * send() enriches and stores a message on a coroutine, then wakes that thread through a shared
 * lock, condition and flag; the thread calls processQueue, which reads stored ids and sends each
 * due message over Ktor. Successes are deleted and emitted on sentMessages. Failures are either
 * saved back with a higher retry count and a later due time, or deleted and emitted on
 * failedMessages. Sending pauses once the app has been stopped for at least
 * MAX_NETWORK_SENDING_TIME_MS after lastActivityTime.
 */
package com.braviria.internal

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpStatement
import io.ktor.http.isSuccess
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Grace period of 15 000 ms after lastActivityTime during which the queue is still drained while
 * the app is stopped.
 */
private const val MAX_NETWORK_SENDING_TIME_MS = 15 * 1000L

/**
 * Upper bound for each condition wait, so the loop re-checks its state at least once a minute even
 * without a signal.
 */
private val MINUTE_IN_NS = TimeUnit.MINUTES.toNanos(1)

@Suppress("CanBeParameter", "LongParameterList")
internal class MessageSender(
    private val deviceInfo: DeviceInfo,
    private val httpClient: HttpClient,
    private val enricher: RequestFactory,
    private val requestFactory: HttpRequestFactory,
    private val responseFactory: ResponseFactory,
    internal val storage: QueueStorage,
    override val coroutineContext: CoroutineContext,
) : CoroutineScope {
    // Wall-clock milliseconds compared against System.currentTimeMillis(); at 0, a stopped sender
    // is always past the grace period.
    @Volatile
    internal var lastActivityTime = 0L

    /**
     * True while the app is in the background.
     */
    @Volatile
    internal var isStopped = true

    // Created lazily, so the flow exists only once this property or sentMessages is first read.
    private val sentMessagesFlow by lazy { createSentFlow() }
    val sentMessages by lazy { sentMessagesFlow.asSharedFlow() }

    private val failedMessagesFlow by lazy { createFailureFlow() }
    val failedMessages by lazy { failedMessagesFlow.asSharedFlow() }

    private val lock = ReentrantLock() // Lock for managing synchronized access
    private val condition = lock.newCondition() // Condition variable
    // Constructing the Thread does not run the loop; runSendingLoop starts only when start() is
    // called on this thread.
    internal val thread = Thread(::runSendingLoop, "BraviriaSendingQueueThread").apply {
        priority = Thread.MIN_PRIORITY
    }

    @Volatile
    private var running = true

    private fun runSendingLoop() {
        runBlocking {
            while (running) {
                // The lock is held across the queue's suspensions: runBlocking resumes them on this
                // same thread.
                lock.lock()
                run {
                    try {
                        // Parks while the app is stopped and the grace period has expired,
                        // re-checking each minute or on a signal; awaitNanos releases the lock
                        // while parked, which is what lets send() take it.
                        while (isStopped && System.currentTimeMillis() - lastActivityTime >= MAX_NETWORK_SENDING_TIME_MS) {
                            condition.awaitNanos(MINUTE_IN_NS)
                        }

                        // After a send arrives while this pass runs, the flag set by send() is
                        // true, so getAndSet skips the wait and drains again at once.
                        processQueue()
                        // Until a new message or a minute has passed.
                        if (!hasNewMessages.getAndSet(false)) {
                            condition.awaitNanos(MINUTE_IN_NS)
                        }
                    } catch (_: InterruptedException) {
                        // An interrupt during any wait ends the loop; the finally still releases
                        // the lock first.
                        running = false
                    } finally {
                        lock.unlock()
                    }
                }
            }
        }
    }

    /**
     * Proceeds only while the app is in the foreground or less than MAX_NETWORK_SENDING_TIME_MS has passed
     * since lastActivityTime. Messages are handled one at a time in the order storage returns
     * their ids, and a failure on one does not stop the rest.
     */
    suspend fun processQueue() {
        // Example: stopped, with lastActivityTime 10 000 ms ago, gives 10 000 < 15 000, so the
        // queue is still drained.
        if (!isStopped || System.currentTimeMillis() - lastActivityTime < MAX_NETWORK_SENDING_TIME_MS) {
            when {
                !deviceInfo.isNetworkConnected() -> {
                    AdsLogger.NETWORK.debug { noInternetErrorText() }
                }

                else -> {
                    val messageIds = withContext(Threading.limitedIoDispatcher.value) {
                        storage.getStoredMessageIds()
                    }

                    when {
                        messageIds.isEmpty() -> {
                            AdsLogger.NETWORK.debug { emptyQueueText() }
                        }

                        else -> {
                            messageIds.forEach { messageId ->
                                val readMessage = withContext(Threading.limitedIoDispatcher.value) {
                                    storage.getMessage(messageId)
                                }

                                when {
                                    readMessage == null -> {
                                        AdsLogger.NETWORK.debug {
                                            readMessageErrorText(messageId)
                                        }
                                        return@forEach
                                    }

                                    // Messages that have never failed are sent at once; only
                                    // retried ones wait for their due time.
                                    0 < readMessage.retries -> {
                                        val millisSinceLastTry = System.currentTimeMillis()
                                        // Defaults to retries × 10 minutes, so retries = 2 gives 1
                                        // 200 000 ms; a non-null undoBeforeSendForSec replaces it
                                        // and is added to createdAt as it stands.
                                        val requiredTimeframe =
                                            readMessage.undoBeforeSendForSec
                                                ?: (readMessage.retries * 10 * 60 * 1000L)
                                        val shouldDeliverAfterMs = readMessage.createdAt +
                                                requiredTimeframe
                                        val diff = shouldDeliverAfterMs - millisSinceLastTry

                                        when {
                                            // Example: createdAt 1 000 000 and retries 1 give a
                                            // due time of 1 600 000; at 1 300 000, diff is 300
                                            // 000, so the message is skipped until a later pass.
                                            0 <= diff -> {
                                                AdsLogger.NETWORK.debug {
                                                    scheduledLaterText(
                                                        shouldDeliverAfterMs,
                                                        readMessage,
                                                    )
                                                }
                                                return@forEach
                                            }
                                        }
                                    }
                                }

                                try {
                                    val sendResult = sendWithDefaults(readMessage)

                                    check(sendResult.status.isSuccess()) {
                                        "This response should failed before."
                                    }

                                    // Deletion comes before the emit, so a suspended emit cannot
                                    // cause the message to be sent twice.
                                    storage.deleteMessage(messageId)
                                    sentMessagesFlow.emit(readMessage to sendResult)
                                } catch (e: Exception) {
                                    // Any exception lands here, including the
                                    // IllegalStateException from the check above, so one bad
                                    // message never stops the rest of the ids.
                                    handleSendFailure(messageId, readMessage, e)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private suspend fun sendWithDefaults(message: ApiRequest) =
        sendRequest(message) { defaultRequestConfig(this) }

    private suspend fun handleSendFailure(
        messageId: String,
        message: ApiRequest,
        exception: Exception,
    ) {
        // sendRequest already throws an ApiException; it is converted again here because any other
        // exception type can also reach this point.
        val apiException = ResponseFactory.toApiException(exception)
        // When the flag is true, the 5xx errors (InternalServerErrorException, ServerErrorException)
        // also end the message without a retry; every other listed type is final in both branches.
        val isRetryNeeded = if (message.shouldRetryOnTerminalExceptions) {
            apiException !is BadRequestException &&
                    apiException !is UnauthorizedException &&
                    apiException !is ForbiddenException &&
                    apiException !is NotFoundException &&
                    apiException !is ClientErrorException &&
                    apiException !is InternalServerErrorException &&
                    apiException !is ServerErrorException &&
                    apiException !is HttpErrorException &&
                    apiException !is UnknownApiException
        } else {
            apiException !is BadRequestException &&
                    apiException !is UnauthorizedException &&
                    apiException !is ForbiddenException &&
                    apiException !is NotFoundException &&
                    apiException !is ClientErrorException &&
                    apiException !is HttpErrorException &&
                    apiException !is UnknownApiException
        }

        when {
            // Example: with retriesToDelete 3, failures at retries 0 and 1 are saved as 1 and 2;
            // at retries 2, 3 < 3 is false, so the third failure deletes the message.
            isRetryNeeded && message.retries + 1 < message.retriesToDelete -> {
                val updatedMessage = message.modify {
                    retries = message.retries + 1
                    // Resetting createdAt makes the next back-off count from this failure, not
                    // from the first enqueue.
                    createdAt = System.currentTimeMillis()
                }
                withContext(Threading.limitedIoDispatcher.value) {
                    storage.saveRetry(messageId, updatedMessage)
                }
            }

            else -> {
                storage.deleteMessage(messageId)
                failedMessagesFlow.emit(message to apiException)
            }
        }
    }

    /**
     * Stores the message and wakes the sending thread.
     */
    fun send(message: ApiRequest) {
        // Runs on this scope's coroutineContext, so send returns before the message is stored.
        launch {
            enqueue(message)
            // The sending thread holds the lock while it sends; then it sees the flag instead.
            hasNewMessages.set(true)
            // tryLock instead of lock keeps the coroutine from blocking for a whole send pass;
            // tryLock succeeds while the loop is parked in awaitNanos, because the wait releases
            // the lock.
            if (lock.tryLock()) {
                try {
                    condition.signal()
                } finally {
                    lock.unlock()
                }
            }
        }
    }

    // Set by send() and cleared by the loop with getAndSet, so a wake-up is not lost when tryLock
    // fails.
    private val hasNewMessages = AtomicBoolean(false)

    // Stores without waking the sending thread; when storeMessage returns null, the message is
    // dropped after an error log and appears on neither flow.
    suspend fun enqueue(message: ApiRequest) {
        val enhancedMessage = enricher.prepareRequest(message)
        val storeResult = withContext(Threading.limitedIoDispatcher.value) {
            storage.storeMessage(enhancedMessage)
        }

        when {
            storeResult == null -> {
                AdsLogger.NETWORK.error(tr = null) { addToQueueErrorText(message) }
            }

            else -> {
                AdsLogger.NETWORK.debug { enqueuedLogText(message) }
            }
        }
    }

    // The request is built from the copy given a request id, but handleResponse receives the
    // message without it; every failure is logged and rethrown as an ApiException.
    private suspend fun sendRequest(
        message: ApiRequest,
        block: HttpRequestBuilder.() -> Unit,
    ): SendResult = try {
        val messageWithId = RequestFactory.withRequestId(message)
        val requestBuilder = requestFactory.buildRequest(messageWithId)
        requestBuilder.block()
        val response = HttpStatement(
            builder = requestBuilder,
            client = httpClient,
        ).execute()
        responseFactory.handleResponse(message, response)
    } catch (e: Exception) {
        AdsLogger.NETWORK.error(e) { messageRequestErrorText() }
        throw ResponseFactory.toApiException(e)
    }
}

private fun defaultRequestConfig(builder: HttpRequestBuilder) {
    // Some defaults can be defined on a HttpRequestBuilder
}

/**
 * replay = 1 lets a late collector still receive the latest result, and ten extra slots let emit
 * return without suspending until collectors fall that far behind.
 */
private fun createFailureFlow() = MutableSharedFlow<Pair<ApiRequest, ApiException>>(
    replay = 1,
    extraBufferCapacity = 10,
)

private fun createSentFlow() = MutableSharedFlow<Pair<ApiRequest, SendResult>>(
    replay = 1,
    extraBufferCapacity = 10,
)

private fun messageRequestErrorText() = "Couldn't make message request"

private fun MessageSender.noInternetErrorText() = "Couldn't send data, cause: no internet connection"

private fun MessageSender.emptyQueueText() = "Queue is empty right now."

private fun addToQueueErrorText(message: ApiRequest) = "Couldn't add message to queue: $message"

private fun readMessageErrorText(messageId: String) = "Couldn't read a message: $messageId."

private fun scheduledLaterText(millis: Long, message: ApiRequest) =
    "Message is scheduled for another time($millis): $message"

private fun enqueuedLogText(message: ApiRequest) = "Message was added to queue: $message"
