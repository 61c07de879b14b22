// Stand-in for PRDownloader (com.mindorks.android:prdownloader, not served): a small replacement
// that downloads one URL to dirPath/fileName on a background thread.
package com.downloader

object PRDownloader {
    @JvmStatic
    fun download(url: String, dirPath: String, fileName: String): DownloadRequestBuilder =
        DownloadRequestBuilder(url, dirPath, fileName)
}
