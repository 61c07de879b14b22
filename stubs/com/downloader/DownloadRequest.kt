// Stand-in for PRDownloader (not served): one download. start() fetches the URL on a background
// thread into a temporary file in dirPath, renames it to fileName when complete, and reports to
// the listener on the main thread.
package com.downloader

import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * A worker thread runs fetch and posts its outcome to the main looper, so exceptions reach the
 * listener wrapped in Error.
 */
class DownloadRequest internal constructor(
    private val url: String,
    private val dirPath: String,
    private val fileName: String
) {
    /**
     * PRDownloader's start returns an int download id; this stub returns nothing.
     */
    fun start(listener: OnDownloadListener) {
        Thread {
            val outcome: Throwable? = try {
                fetch()
                null
            } catch (e: Exception) {
                e
            }
            Handler(Looper.getMainLooper()).post {
                if (outcome == null) listener.onDownloadComplete() else listener.onError(Error(outcome))
            }
        }.start()
    }

    private fun fetch() {
        val dir = File(dirPath)
        if (!dir.isDirectory && !dir.mkdirs()) throw IOException("Cannot create directory $dirPath")
        val target = File(dir, fileName)
        val temp = File.createTempFile("download-", ".part", dir)
        try {
            val connection = URL(url).openConnection()
            try {
                if (connection is HttpURLConnection && connection.responseCode >= 400) {
                    throw IOException("HTTP ${connection.responseCode} ${connection.responseMessage ?: ""} for $url".trim())
                }
                connection.getInputStream().use { input ->
                    temp.outputStream().use { output -> input.copyTo(output) }
                }
            } finally {
                (connection as? HttpURLConnection)?.disconnect()
            }
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        } finally {
            temp.delete()
        }
    }
}
