/*
 * Gzip-compresses a byte array in memory; empty input comes back as the same array, with no gzip
 * header.
 */
package com.solrivia.mobile.js.modules

import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

fun gzip(bytes: ByteArray): ByteArray {
    if (bytes.isEmpty()) return bytes

    val outputStream = ByteArrayOutputStream()
    // Closing the stream through use writes the gzip trailer before toByteArray reads the output.
    GZIPOutputStream(outputStream).use { gzipOutputStream ->
        gzipOutputStream.write(bytes)
    }
    return outputStream.toByteArray()
}
