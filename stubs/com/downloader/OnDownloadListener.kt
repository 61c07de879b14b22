// Stand-in for PRDownloader (not served): the callback of DownloadRequest.start.
package com.downloader

interface OnDownloadListener {
    fun onDownloadComplete()

    fun onError(error: Error?)
}
