/*
 * Exceptions for failed requests, each with a code: an HTTP status when the server replied, a
 * negative code when no status exists.
 */
package com.braviria.internal

/**
 * A failed request, in the form callers and the error events use.
 */
internal open class ApiException(
    val code: Int,
    message: String?,
    cause: Throwable? = null,
) : Exception(message, cause)

/**
 * Common statuses have fixed codes and messages; other client and server errors carry their own
 * code and description.
 */
internal class BadRequestException : ApiException(400, "Bad request")

internal class UnauthorizedException : ApiException(401, "Unauthorized")

internal class ForbiddenException : ApiException(403, "Forbidden")

internal class NotFoundException : ApiException(404, "Not found")

internal class ClientErrorException(description: String, code: Int) : ApiException(code, description)

internal class InternalServerErrorException : ApiException(500, "Internal server error")

internal class ServerErrorException(description: String, code: Int) : ApiException(code, description)

/**
 * Negative codes mark failures without an HTTP status: -1 unknown, -2 timeout, -3 unknown host.
 */
internal class UnknownApiException(message: String?, cause: Throwable? = null) : ApiException(-1, message, cause)

/**
 * The cause's message is folded in, for example "Timeout: connect timed out", or "Timeout: null"
 * when it has none.
 */
internal class TimeoutApiException(cause: Throwable) : ApiException(-2, "Timeout: ${cause.message}", cause)

internal class UnknownHostApiException(cause: Throwable) : ApiException(-3, "Unknown host: ${cause.message}", cause)

/**
 * The server answered with an error code in its body.
 */
internal class HttpErrorException(code: Int, message: String, val body: ErrorBody) : ApiException(code, message)

internal class ErrorBody(val message: String, val code: Int)

/**
 * Not an ApiException, so it has no code; its message names the url and the cause's message.
 */
internal class DownloadException(val url: String, cause: Throwable) :
    Exception("Couldn't download $url: ${cause.message}", cause)
