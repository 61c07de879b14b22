// Stand-in for PRDownloader (not served): what PRDownloader.download(...) returns; build() makes
// the request.
package com.downloader

class DownloadRequestBuilder internal constructor(
    private val url: String,
    private val dirPath: String,
    private val fileName: String
) {
    fun build(): DownloadRequest = DownloadRequest(url, dirPath, fileName)
}
