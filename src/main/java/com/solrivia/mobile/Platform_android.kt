/*
 * Exposes build-config platform and SDK version, plus the device's numeric API level and release
 * name.
 */
package com.solrivia.mobile

import android.os.Build

internal val PLATFORM: String = BuildKonfig.PLATFORM

internal val SDK_VERSION: String = BuildKonfig.VERSION

internal val OS_VERSION: String = Build.VERSION.SDK_INT.toString()

internal val OS_VERSION_NAME: String = Build.VERSION.RELEASE ?: ""
