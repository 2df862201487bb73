package com.braviria.internal

import com.braviria.internal.logger.Logger

/**
 * Common base of the SDK's Logger implementations.
 */
abstract class BaseLogger : Logger

/**
 * A logger added to [CompositeLogger] after start, next to the logcat one.
 */
abstract class ExternalLogger : BaseLogger()
