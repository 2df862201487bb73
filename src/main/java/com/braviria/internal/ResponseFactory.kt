/*
 * Turns Ktor HTTP responses and thrown errors into a SendResult or a typed ApiException.
 * handleResponse is the entry point for a response. For BRAVIRIA requests it first reads the body
 * to store the server delay and a timestamp, and may throw the body's error code. It then passes
 * the response to checkResponse, which maps the HTTP status. toApiException separately maps any
 * exception to an ApiException.
 */
package com.braviria.internal

import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.statement.HttpResponse
import io.ktor.client.utils.unwrapCancellationException

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal class ResponseFactory(private val networkStatsProvider: NetworkStatsProvider) {
    companion object {
        /**
         * Returns only for 2xx. Every other status throws, e.g. 429 gives
         * ClientErrorException(desc, 429), 503 gives ServerErrorException, and 302 gives
         * UnknownApiException.
         */
        fun checkResponse(response: HttpResponse): SendResult {
            val responseCode = response.status.value
            val responseDesc = response.status.description

            when (responseCode) {
                in 200..299 -> return SendResult(response)
                400 -> throw BadRequestException()
                401 -> throw UnauthorizedException()
                403 -> throw ForbiddenException()
                404 -> throw NotFoundException()
                494, in 405..499 -> throw ClientErrorException(responseDesc, responseCode)
                500 -> throw InternalServerErrorException()
                in 501..599 -> throw ServerErrorException(responseDesc, responseCode)
                else -> throw UnknownApiException("Unknown http response code: $responseCode ")
            }
        }

        /**
         * An existing ApiException is returned as is, so it is not wrapped twice. The three
         * timeout kinds all become TimeoutApiException.
         */
        fun toApiException(error: Exception): ApiException {
            return when (error) {
                is ApiException -> error
                is HttpRequestTimeoutException,
                is ConnectTimeoutException,
                is SocketTimeoutException,
                -> TimeoutApiException(error)

                is UnknownHostException -> UnknownHostApiException(error)
                else -> {
                    // The cause is passed through unwrapCancellationException, so it carries the
                    // underlying error rather than a cancellation wrapper.
                    val msg = error.message
                    UnknownApiException(
                        msg,
                        error.unwrapCancellationException(),
                    )
                }
            }
        }
    }

    /**
     * For BRAVIRIA requests, the body is read for delay and error data before the status is
     * checked. An error code in the body is thrown as HttpErrorException, and the caller's
     * cancellation ends the call; any other exception in that block is caught, and the outcome
     * then comes from checkResponse.
     */
    suspend fun handleResponse(request: ApiRequest, response: HttpResponse): SendResult {
        if (request.target == ApiTarget.BRAVIRIA) {
            // All steps share one try, so a failure in fetch or in a save skips the later steps,
            // including the error-code check.
            try {
                val responseData = ResponseFetcher.fetch(SendResult(response))
                val delay = responseData.delay
                if (delay > 0L) {
                    // The storage writes run on the limited IO dispatcher rather than the
                    // caller's. Only a positive delay is saved.
                    withContext(Threading.limitedIoDispatcher.value) {
                        saveServerDelay(
                            networkStatsProvider = networkStatsProvider,
                            delay = delay,
                        )
                    }
                }
                withContext(Threading.limitedIoDispatcher.value) {
                    // The stored time is the device clock at receipt, in whole seconds since the
                    // epoch.
                    saveServerTime(
                        networkStatsProvider = networkStatsProvider,
                        time = System.currentTimeMillis() / 1000,
                    )
                }
                // Int.MIN_VALUE marks "no error code". Any other value, zero included, is thrown.
                if (responseData.code != Int.MIN_VALUE) {
                    val errdata = ErrorBody(responseData.message, responseData.code)
                    throw HttpErrorException(responseData.code, responseData.message, errdata)
                }
            } catch (e: HttpErrorException) {
                // Rethrown here so that the general catch below does not swallow it.
                throw e
            } catch (_: Exception) {
                // just ignore, unless this coroutine was cancelled
                currentCoroutineContext().ensureActive()
            }
        }

        // Non-BRAVIRIA requests come straight here.
        return checkResponse(response)
    }
}
