/*
 * Reads an ad's cached HTML page and returns its text with the bundled braviria_script.js
 * inserted. The page is looked up in cacheDirProvider()/adId, where the source's file filter must
 * match exactly one non-empty file. Any other case throws instead of returning a page.
 */
package com.braviria.internal

import java.io.File
import java.io.FileNotFoundException

internal class HtmlScriptInjector(private val source: AdCacheSource, private val adId: String) {
  companion object {
    fun acceptFile(filter: (directory: File, name: String) -> Boolean, dir: File, name: String): Boolean = filter(dir, name)
  }

  fun inject(): String {
    return File(source.cacheDirProvider(), adId).also { target ->
      if (!target.exists() || !target.isDirectory) {
        throw FileNotFoundException("Couldn't find cache dir for ad: $adId; file: ${target.canonicalPath}")
      }
    }.let { dir ->
      val filenameFilter = source.fileFilter
      // listFiles returns null when the folder can't be read, and that case is treated the same as
      // no match.
      dir.listFiles { directory, name -> acceptFile(filenameFilter, directory, name) }.let {
        if (it == null || it.isEmpty()) {
          throw FileNotFoundException("Couldn't find index.html in dir: ${dir.canonicalPath}")
        }
        if (it.size > 1) {
          throw IllegalStateException("Too many index.html files (${it.size} in dir: ${dir.canonicalPath}")
        }
        it.first()
      }.let { file ->
        file.readText().also { html ->
          if (html.isEmpty()) {
            throw IllegalStateException("File index.html is empty, dir: ${dir.canonicalPath}")
          }
        }.let { html ->
          source.assets.open("braviria_script.js").bufferedReader().use {
            it.readText()
          }.let { script ->
            if (html.contains("<!-- APT_INJECTED -->")) {
              html.replace("<!-- APT_INJECTED -->", script)
            } else if (html.contains("<body>")) {
              html.replace("<body>", "<body> \n $script")
            } else {
              throw IllegalStateException("Couldn't inject js scripts to html.")
            }
          }
        }
      }
    }
  }
}
