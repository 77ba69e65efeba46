/*
 * Download outcome: an error with a nullable cause, or the finished file's path.
 */
package com.norterix.tracmo.events

sealed class DownloadEvent {
    data class DownloadError(val e: Throwable?) : DownloadEvent()
    data class DownloadCompleted(val filePath: String) : DownloadEvent()
}
