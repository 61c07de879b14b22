/*
 * Single-method callback that hands a finished result to its implementer as one String.
 */
package dz.badis.tech.ostadi.interfaces

interface DownloadTaskResponse {
    fun processDownloadFinish(output: String)
}
