/*
 * Sealed root of banner load outcomes, with success and failure subclasses.
 */
package com.solrivia.mobile.bannerads

sealed class BannerLoadResult
