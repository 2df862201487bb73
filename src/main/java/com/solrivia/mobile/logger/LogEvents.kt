/*
 * Builds Kotlin-sourced LogEvent values stamped with the current time, copying each LogContext
 * field into its matching column. The JvmName lets Java callers reach these functions as
 * LogServiceKt.
 */
@file:JvmName("LogServiceKt")

package com.solrivia.mobile.logger

import com.solrivia.mobile.solriviaNowMs

internal fun kotlinSdkEvent(
    eventName: String,
    error: String? = null,
    ctx: LogContext = LogContext(),
    errorCode: Int? = null,
) = LogEvent(
    eventName = eventName,
    error = error,
    timestamp = solriviaNowMs(),
    errorCode = errorCode,
    source = LogSource.KOTLIN,
    bundle = ctx.bundle,
    os = ctx.os,
    osv = ctx.osv,
    appKey = ctx.appKey,
    displayManagerVer = ctx.displayManagerVer,
    appVersion = ctx.appVersion,
    ifa = ctx.ifa,
    uniqueId = ctx.uniqueId,
)
/**
 * Builds the same event with errorCode fixed to ErrorCode.BUNDLE_LOAD (60001).
 */
internal fun kotlinBundleLoadError(
    eventName: String,
    error: String?,
    ctx: LogContext = LogContext(),
) = kotlinSdkEvent(eventName, error, ctx, errorCode = ErrorCode.BUNDLE_LOAD)
