package com.braviria.internal

import java.io.File
import java.net.URL
import kotlin.io.NoSuchFileException

/**
 * When item.overwrite is set and the file already exists, the download is skipped. After a
 * download with overwrite set, the file is also copied into the cache manager's prefetchDir if it
 * is missing there.
 */
internal suspend fun AdCacheManager.downloadPrefetchFile(
    item: PrefetchItem,
    prefetchDir: File,
    loadAttempts: Int,
    speedCutoff: Long,
    tag: String
) {
    val url = item.url
    val file = File(prefetchDir, item.name)
    // With overwrite set, an existing file is kept and no download happens.
    if (item.overwrite && file.exists()) {
        AdsLogger.CORE.logDebug { logSkippedDownload(tag, url) }
    } else {
        // Failures inside downloadFile propagate. The check below covers a call that returns
        // without producing the file.
        fileLoader.downloadFile(url, file, loadAttempts, speedCutoff)
        
        if (file.exists()) {
            // this.prefetchDir is the manager's folder, not the parameter. A copy already there is
            // never replaced.
            if (item.overwrite && !File(this.prefetchDir, item.name).exists()) {
                file.copyFile(this.prefetchDir)
            }
        } else {
            // A download that leaves no file is reported as a DownloadException wrapping
            // NoSuchFileException.
            throw DownloadException(
                url.toString(),
                NoSuchFileException(file, reason = "Couldn't download file: $url")
            )
        }
    }
}

private fun logSkippedDownload(
    name: String,
    url: URL
): String {
    return "Skipped loading file, cause it's already exist: $name - $url"
}
