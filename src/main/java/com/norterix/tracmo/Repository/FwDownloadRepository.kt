/*
 * Downloads a firmware image from a URL into one fixed file under FileDownloader's default save
 * root and reports the outcome on a PublishSubject. Constructing the class sets up FileDownloader
 * with the context. downloadFirmware then removes any earlier file at that path and starts a task
 * whose listener emits a DownloadError or a DownloadCompleted carrying the path. A PublishSubject
 * replays nothing, so subscribers must subscribe before the task finishes to receive its event.
 */
package com.norterix.tracmo.Repository

import android.content.Context
import android.util.Log
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadSampleListener
import com.liulishuo.filedownloader.FileDownloader
import com.liulishuo.filedownloader.util.FileDownloadUtils
import com.norterix.tracmo.events.DownloadEvent
import io.reactivex.subjects.PublishSubject
import java.io.File

class FwDownloadRepository(private val ctx: Context) {
    companion object {
        private const val TAG = "FwDownloadRepository"
    }

    /**
     * Every download uses this same path, so each call replaces the image from the previous one.
     */
    private val path: String by lazy {
        FileDownloadUtils.getDefaultSaveRootPath() + File.separator + "FirmwareFile" + File.separator + "g3fw.bin"
    }

    val downloadEventSubject: PublishSubject<DownloadEvent> by lazy {
        PublishSubject.create<DownloadEvent>()
    }

    private val downloadListener by lazy {
        object : FileDownloadSampleListener() {
            override fun error(task: BaseDownloadTask?, error: Throwable?) {
                super.error(task, error)
                downloadEventSubject.onNext(DownloadEvent.DownloadError(error))
            }

            override fun completed(task: BaseDownloadTask?) {
                super.completed(task)
                downloadEventSubject.onNext(DownloadEvent.DownloadCompleted(path))
            }

        }
    }

    init {
        FileDownloader.setup(ctx)
    }

    fun downloadFirmware(imgUrl: String) {
        // Drop a previously downloaded image before fetching the new one
        val file = File(path)
        if (file.exists()) {
            if (file.delete()) {
                Log.i(TAG, "file Deleted :" + path)
            }
        }
        val task = FileDownloader.getImpl().create(imgUrl)
        // False makes the path a file name rather than a directory to save into.
        task.setPath(path, false)
        task.setCallbackProgressTimes(300)
        // Download speed is recalculated no more often than once every 400 ms.
        task.setMinIntervalUpdateSpeed(400)
        task.setListener(downloadListener)
        task.start()

    }
}
