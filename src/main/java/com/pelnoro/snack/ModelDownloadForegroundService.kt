/*
 * Foreground service that downloads a model file over HTTPS when DownloadManager is not used. The
 * bytes go into a partial file beside the final one; a later start resumes it with a Range request
 * (from zero when the server answers 200), and a finished download is moved to
 * Downloads/SnackModels/<fileName> in the app's external files. Jobs are kept per file name for
 * the process, so snapshot can report them in AndroidModelDownloadModule's words. The service
 * stops once no job is left running.
 */
package com.pelnoro.snack

import android.app.DownloadManager
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Environment
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class ModelDownloadForegroundService : Service() {
  /**
   * reason is set only for failed downloads: it is the HTTP code the server refused, or
   * DownloadManager.ERROR_HTTP_DATA_ERROR for a broken transfer.
   */
  class Snapshot(val status: String, val totalBytes: Long, val downloadedBytes: Long, val reason: Int)

  /**
   * These fields are volatile because the download thread writes them while snapshot and stop read
   * them on other threads. totalBytes starts as the caller's expected size.
   */
  private class Job(val url: String, expectedBytes: Long) {
    @Volatile var status = "pending"
    @Volatile var totalBytes = expectedBytes
    @Volatile var reason = 0
    @Volatile var cancelled = false
    @Volatile var connection: HttpURLConnection? = null
    @Volatile var thread: Thread? = null
    /**
     * Pending lasts until the first bytes arrive. Successful and failed jobs count neither for
     * start's duplicate check nor for idle.
     */
    val active get() = status == "pending" || status == "running"
  }

  override fun onBind(intent: Intent?): IBinder? = null

  /**
   * startForeground comes first even when there is nothing to do, since a service started through
   * startForegroundService must enter the foreground promptly; stopIfIdle then removes it.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    ServiceCompat.startForeground(
      this,
      NOTIFICATION_ID,
      notification(0),
      ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
    )
    val fileName = intent?.getStringExtra(EXTRA_FILE_NAME)
    val job = fileName?.let { jobs[it] }
    if (fileName == null || job == null) {
      stopIfIdle()
      return START_NOT_STICKY
    }
    // The lock keeps repeated start commands for one job down to a single download thread.
    synchronized(job) {
      if (job.thread == null) job.thread = thread(name = "SnackModelDownload") { download(fileName, job) }
    }
    return START_NOT_STICKY
  }

  /**
   * With 1000 bytes on disk it sends bytes=1000-. A 206 answer of length 199000 then makes the
   * total 200000, and the new bytes are appended to the file.
   */
  private fun download(fileName: String, job: Job) {
    val partial = partialFile(this, fileName)
    try {
      partial.parentFile?.mkdirs()
      val offset = partial.length()
      val connection = URL(job.url).openConnection() as HttpURLConnection
      // Stored so that stop can disconnect from another thread. The blocked read then throws, and
      // the cancelled flag keeps that from counting as a failure.
      job.connection = connection
      try {
        connection.connectTimeout = 20_000
        connection.readTimeout = 30_000
        if (offset > 0L) connection.setRequestProperty("Range", "bytes=$offset-")
        val code = connection.responseCode
        // Any other answer, such as 404, fails the job with that code as reason and leaves the
        // partial file for a later attempt.
        if (code != 200 && code != 206) {
          job.reason = code
          job.status = "failed"
          return
        }
        // A 200 answer ignores the range, so the partial file is written again from zero.
        val start = if (code == 206) offset else 0L
        if (connection.contentLengthLong > 0L) job.totalBytes = start + connection.contentLengthLong
        var downloaded = start
        var shownPercent = -1
        connection.inputStream.use { input ->
          FileOutputStream(partial, code == 206).use { output ->
            val buffer = ByteArray(64 * 1024)
            while (!job.cancelled) {
              val read = input.read(buffer)
              if (read < 0) break
              output.write(buffer, 0, read)
              downloaded += read
              // Only real bytes make the job running, so snapshots taken while connecting still
              // read pending.
              job.status = "running"
              // coerceAtLeast avoids dividing by a zero total. For example, 100000 of 200000 bytes
              // gives 50, and the notification is posted only when that whole percent changes.
              val percent = (downloaded * 100 / job.totalBytes.coerceAtLeast(1L)).toInt()
              if (percent != shownPercent) {
                shownPercent = percent
                getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification(percent))
              }
            }
          }
        }
        if (job.cancelled) return
        val file = targetFile(this, fileName)
        file.delete()
        // Deleting the old file clears the rename's target. If the rename still fails, the bytes
        // are copied and the partial file is removed.
        if (!partial.renameTo(file)) {
          partial.copyTo(file, overwrite = true)
          partial.delete()
        }
        job.status = "successful"
      } finally {
        connection.disconnect()
      }
    } catch (error: Exception) {
      // Errors in connecting, reading, writing or moving become a data error, unless stop has
      // already cancelled and removed the job.
      if (!job.cancelled) {
        job.reason = DownloadManager.ERROR_HTTP_DATA_ERROR
        job.status = "failed"
      }
    } finally {
      // This runs for every outcome, so whichever job finishes last stops the service.
      job.connection = null
      stopIfIdle()
    }
  }

  private fun stopIfIdle() {
    if (idle()) {
      ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
      stopSelf()
    }
  }

  private fun notification(percent: Int) =
    NotificationCompat.Builder(this, ensureChannel(this, CHANNEL_ID, "模型下载"))
      .setSmallIcon(android.R.drawable.stat_sys_download)
      .setContentTitle("Snack 语音模型")
      .setContentText("正在下载本地转写模型")
      .setProgress(100, percent, false)
      .setOngoing(true)
      .build()

  companion object {
    private const val CHANNEL_ID = "snack-model-download"
    private const val NOTIFICATION_ID = 7302
    private const val EXTRA_FILE_NAME = "fileName"
    private val jobs = ConcurrentHashMap<String, Job>()

    // An active job for the file makes this a no-op; otherwise a fresh job replaces any finished
    // one. The job is removed again if the service cannot start, so it never blocks a later start.
    fun start(context: Context, url: String, fileName: String, expectedBytes: Long) {
      if (jobs[fileName]?.active == true) return
      jobs[fileName] = Job(url, expectedBytes)
      try {
        ContextCompat.startForegroundService(
          context,
          Intent(context, ModelDownloadForegroundService::class.java).putExtra(EXTRA_FILE_NAME, fileName),
        )
      } catch (error: Exception) {
        jobs.remove(fileName)
        throw error
      }
    }

    /** Ends that file's download and waits for its thread, so nothing writes the partial file after. */
    fun stop(context: Context, fileName: String) {
      // Removing the job hides it from snapshot and idle at once. The join is capped at 2 seconds,
      // and no file is deleted here.
      jobs.remove(fileName)?.let { job ->
        job.cancelled = true
        job.connection?.disconnect()
        job.thread?.join(2_000)
      }
      if (idle()) {
        context.stopService(Intent(context, ModelDownloadForegroundService::class.java))
      }
    }

    private fun idle() = jobs.values.none { it.active }

    fun partialFile(context: Context, fileName: String): File =
      File(targetFile(context, fileName).parentFile, "$fileName.part")

    // Checks run in order: active job, failed job, finished file, partial file. A successful job
    // has no branch of its own and is reported through its file, and running progress is read from
    // the partial file's length on disk.
    fun snapshot(context: Context, fileName: String, expectedBytes: Long): Snapshot {
      val job = jobs[fileName]
      val file = targetFile(context, fileName)
      val partial = partialFile(context, fileName)
      val total = job?.totalBytes ?: expectedBytes
      return when {
        job != null && job.active -> Snapshot(job.status, total, partial.length(), 0)
        job?.status == "failed" -> Snapshot("failed", total, partial.length(), job.reason)
        file.exists() -> Snapshot("successful", total, file.length(), 0)
        partial.exists() -> Snapshot("paused", total, partial.length(), 0)
        else -> Snapshot("missing", total, 0L, 0)
      }
    }

    private fun targetFile(context: Context, fileName: String): File {
      val base = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        ?: throw IllegalStateException("External app storage is unavailable")
      return File(File(base, "SnackModels"), fileName)
    }
  }
}
