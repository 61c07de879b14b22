// Stand-in for PRDownloader (not served): the failure handed to OnDownloadListener.onError,
// carrying what went wrong.
package com.downloader

class Error(val cause: Throwable) {
    override fun toString(): String = cause.toString()
}
