package io.zalvolix.smartplan.screens

import android.app.DownloadManager

/**
 * Long-running task to update the download progress once the download
 * begins and stops when it finishes.
 */
class DownloadProgressUpdater(private val manager: DownloadManager, private val downloadId: Long, private var downloadProgressListener: DownloadProgressListener?) : Thread() {
    private val query = DownloadManager.Query().apply { setFilterById(downloadId) }

    private var totalBytes = 0

    interface DownloadProgressListener {
        /**
         * Receives download progress updates.
         *
         * @param progress Progress in percent (0 to 100).
         */
        fun updateProgress(progress: Long)
    }

    override fun run() {
        // A non-positive downloadId skips polling entirely. Otherwise the loop polls every 250 ms
        // until the thread is interrupted, either from outside or by the final status below.
        while (downloadId > 0 && !isInterrupted) {
            // An interrupt during the sleep ends the loop as well
            try { sleep(250) } catch (e: InterruptedException) { break }
            manager.query(query).use { cursor ->
                if (cursor.moveToFirst()) {
                    // The total size is read once and cached after it becomes positive. Until then
                    // it is re-read on every pass.
                    if (totalBytes <= 0) {
                        totalBytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES).coerceAtLeast(1))
                    }
                    val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS).coerceAtLeast(1))
                    val bytesSoFar = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR).coerceAtLeast(1))
                    // A successful or failed status sets the interrupt flag, so the loop ends
                    // after this pass and no progress is reported for it.
                    if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) interrupt()
                    // No progress is reported while the total size is still unknown (-1 or 0).
                    else if (totalBytes > 0) {
                        // Integer percent, truncated. For example, 512 of 2048 bytes gives 25.
                        val progress = (bytesSoFar * 100L) / totalBytes
                        println("Download progress: $progress")
                        downloadProgressListener?.updateProgress(progress)
                    }
                }
            }
        }
        if (downloadProgressListener != null)
            downloadProgressListener = null
    }
}
