/*
 * Exposes a React Native module that downloads a model archive into app-specific external storage
 * and reports its progress to JavaScript. Each download runs on one of two backends, the system
 * DownloadManager or ModelDownloadForegroundService, and the choice is saved per file name in
 * shared preferences. The same preferences hold the DownloadManager job id, which start, status
 * and remove read back. When a system job is dropped, its partial bytes are moved to the service's
 * partial file before the job is removed. Every public call resolves a status map built by
 * statusMap, or rejects with an error code.
 */
package com.pelnoro.snack

import android.app.DownloadManager
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import java.io.File

class AndroidModelDownloadModule(
    reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String = "AndroidModelDownload"

    @ReactMethod
    fun start(url: String, fileName: String, expectedBytes: Double, promise: Promise) {
        try {
            val uri = safeDownloadUri(url)
            val file = downloadFile(fileName)
            // Truncates the JavaScript number and raises it to at least 1, so a zero, negative or
            // NaN size becomes 1 and later ratio checks never divide against zero.
            val expected = expectedBytes.toLong().coerceAtLeast(1L)
            if (shouldUseForegroundDownloader(fileName)) {
                Log.i(TAG, "Using foreground model downloader file=$fileName")
                migrateDownloadManagerJob(fileName, file, expected)
                promise.resolve(startForegroundDownload(uri, fileName, file, expected))
                return
            }
            // A stored id of -1 means no DownloadManager job was recorded for this file.
            val existingId = preferences.getLong(downloadIdKey(fileName), -1L)
            if (existingId >= 0L) {
                val status = query(existingId, file, expected)
                val code = status.getString("status")
                // Queued, running or paused jobs are still in progress, and a successful one is
                // reported only if the file size also passes isComplete.
                if (
                    code == "pending" ||
                    code == "running" ||
                    code == "paused" ||
                    (code == "successful" && isComplete(file, expected))
                ) {
                    promise.resolve(status)
                    return
                }
                val reason = status.getInt("reason")
                // Permanent failures are returned as they are rather than retried on the other
                // backend.
                if (code == "failed" && isNonRecoverableFailure(reason)) {
                    promise.resolve(status)
                    return
                }
                migrateDownloadManagerJob(fileName, file, expected)
                // Saving the foreground choice makes later start and status calls skip
                // DownloadManager for this file.
                preferences.edit().putString(backendKey(fileName), BACKEND_FOREGROUND).apply()
                Log.w(TAG, "DownloadManager failed; switching to foreground downloader file=$fileName")
                promise.resolve(startForegroundDownload(uri, fileName, file, expected))
                return
            }
            // With no recorded job, a file that already has the expected size is reported done
            // without downloading again.
            if (isComplete(file, expected)) {
                promise.resolve(statusMap("successful", file, expected))
                return
            }
            val status =
                runCatching { enqueue(uri, fileName, file, expected) }.getOrElse {
                    Log.w(TAG, "Unable to enqueue DownloadManager; using foreground downloader file=$fileName")
                    preferences.edit().putString(backendKey(fileName), BACKEND_FOREGROUND).apply()
                    migrateDownloadManagerJob(fileName, file, expected)
                    startForegroundDownload(uri, fileName, file, expected)
                }
            promise.resolve(status)
        } catch (error: Exception) {
            promise.reject("E_MODEL_DOWNLOAD_START", error.message, error)
        }
    }

    @ReactMethod
    fun restart(url: String, fileName: String, expectedBytes: Double, promise: Promise) {
        try {
            val uri = safeDownloadUri(url)
            val file = downloadFile(fileName)
            val expected = expectedBytes.toLong().coerceAtLeast(1L)
            // Restart always moves the file to the foreground backend, whatever backend it used
            // before.
            preferences.edit().putString(backendKey(fileName), BACKEND_FOREGROUND).apply()
            migrateDownloadManagerJob(fileName, file, expected)
            promise.resolve(startForegroundDownload(uri, fileName, file, expected))
        } catch (error: Exception) {
            promise.reject("E_MODEL_DOWNLOAD_RESTART", error.message, error)
        }
    }

    @ReactMethod
    fun status(fileName: String, expectedBytes: Double, promise: Promise) {
        try {
            val file = downloadFile(fileName)
            val expected = expectedBytes.toLong().coerceAtLeast(1L)
            // Status follows the same backend choice as start, so a foreground file never queries
            // DownloadManager.
            if (shouldUseForegroundDownloader(fileName)) {
                promise.resolve(foregroundStatus(fileName, file, expected))
                return
            }
            val downloadId = preferences.getLong(downloadIdKey(fileName), -1L)
            promise.resolve(
                when {
                    downloadId >= 0L -> query(downloadId, file, expected)
                    isComplete(file, expected) -> statusMap("successful", file, expected)
                    else -> statusMap("missing", file, expected)
                },
            )
        } catch (error: Exception) {
            promise.reject("E_MODEL_DOWNLOAD_STATUS", error.message, error)
        }
    }

    @ReactMethod
    fun remove(fileName: String, promise: Promise) {
        try {
            val file = downloadFile(fileName)
            // The service is stopped first, so it cannot write the partial file again after it is
            // deleted.
            ModelDownloadForegroundService.stop(reactApplicationContext, fileName)
            clearDownload(fileName, file)
            val partial = ModelDownloadForegroundService.partialFile(reactApplicationContext, fileName)
            if (partial.exists() && !partial.delete()) {
                throw IllegalStateException("Unable to remove partial model download")
            }
            // Clearing the saved backend lets the next start choose again from the device check.
            preferences.edit().remove(backendKey(fileName)).apply()
            promise.resolve(null)
        } catch (error: Exception) {
            promise.reject("E_MODEL_DOWNLOAD_REMOVE", error.message, error)
        }
    }

    private fun enqueue(uri: Uri, fileName: String, file: File, expectedBytes: Long): WritableMap {
        // The old file is deleted so the new system download writes into an empty destination.
        if (file.exists() && !file.delete()) {
            throw IllegalStateException("Unable to clear incomplete system download")
        }
        file.parentFile?.let {
            if (!it.exists() && !it.mkdirs()) {
                throw IllegalStateException("Unable to create model download directory")
            }
        }
        val request = DownloadManager.Request(uri).apply {
            setAllowedNetworkTypes(
                DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE,
            )
            setAllowedOverMetered(true)
            setAllowedOverRoaming(true)
            setMimeType("application/x-bzip2")
            setTitle("Snack 语音模型")
            setDescription("正在下载本地转写模型")
            setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE,
            )
            // This resolves to the same Downloads/SnackModels/<fileName> path that downloadFile
            // builds, so isComplete and query read the file the system writes.
            setDestinationInExternalFilesDir(
                reactApplicationContext,
                Environment.DIRECTORY_DOWNLOADS,
                "SnackModels/$fileName",
            )
        }
        // The id is saved with the backend so later calls can query, migrate or remove this job.
        val downloadId = downloadManager.enqueue(request)
        preferences
            .edit()
            .putLong(downloadIdKey(fileName), downloadId)
            .putString(backendKey(fileName), BACKEND_DOWNLOAD_MANAGER)
            .apply()
        return query(downloadId, file, expectedBytes)
    }

    private fun startForegroundDownload(
        uri: Uri,
        fileName: String,
        file: File,
        expectedBytes: Long,
    ): WritableMap {
        // A finished file is reported done at once and the service is not started.
        if (isComplete(file, expectedBytes)) {
            return statusMap(
                "successful",
                file,
                expectedBytes,
                backend = BACKEND_FOREGROUND,
            )
        }
        ModelDownloadForegroundService.start(reactApplicationContext, uri.toString(), fileName, expectedBytes)
        return foregroundStatus(fileName, file, expectedBytes)
    }

    private fun foregroundStatus(fileName: String, file: File, expectedBytes: Long): WritableMap {
        // Progress comes from the service's snapshot, not from the file on disk.
        val snapshot = ModelDownloadForegroundService.snapshot(reactApplicationContext, fileName, expectedBytes)
        return statusMap(
            status = snapshot.status,
            file = file,
            totalBytes = snapshot.totalBytes,
            downloadedBytes = snapshot.downloadedBytes,
            reason = snapshot.reason,
            backend = BACKEND_FOREGROUND,
        )
    }

    private fun clearDownload(fileName: String, file: File) {
        val downloadId = preferences.getLong(downloadIdKey(fileName), -1L)
        if (downloadId >= 0L) {
            downloadManager.remove(downloadId)
        }
        preferences.edit().remove(downloadIdKey(fileName)).apply()
        if (file.exists() && !file.delete()) {
            throw IllegalStateException("Unable to remove staged model download")
        }
    }

    /**
     * Hands a DownloadManager job's incomplete bytes over to the foreground service's partial
     * file, then drops the job and its saved id. The move has to come before remove, because
     * DownloadManager.remove also deletes the downloaded file. Nothing is moved if the file is
     * complete, missing, or a partial file already exists.
     */
    private fun migrateDownloadManagerJob(fileName: String, file: File, expectedBytes: Long) {
        val downloadId = preferences.getLong(downloadIdKey(fileName), -1L)
        if (downloadId < 0L) return
        val partial = ModelDownloadForegroundService.partialFile(reactApplicationContext, fileName)
        if (file.exists() && !isComplete(file, expectedBytes) && !partial.exists()) {
            file.parentFile?.mkdirs()
            // If the rename fails, for example across file systems, the bytes are copied instead.
            if (!file.renameTo(partial)) file.copyTo(partial, overwrite = true)
        }
        downloadManager.remove(downloadId)
        preferences.edit().remove(downloadIdKey(fileName)).apply()
    }

    private fun query(downloadId: Long, file: File, expectedBytes: Long): WritableMap {
        val query = DownloadManager.Query().setFilterById(downloadId)
        downloadManager.query(query)?.use { cursor ->
            if (!cursor.moveToFirst()) return statusMap("missing", file, expectedBytes)
            val statusCode = cursor.intValue(DownloadManager.COLUMN_STATUS)
            val reason = cursor.intValue(DownloadManager.COLUMN_REASON)
            // The larger of the on-disk length and the system's counter is used, so progress never
            // shows less than what is already written.
            val downloaded =
                maxOf(
                    file.length(),
                    cursor.longValue(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR),
                )
            val metadataTotal = cursor.longValue(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
            // The system reports a total of zero or less when the size is unknown, and then the
            // caller's expected size is used.
            val total = if (metadataTotal > 0L) metadataTotal else expectedBytes
            // A "successful" system download whose file size is off counts as failed.
            val status =
                if (statusCode == DownloadManager.STATUS_SUCCESSFUL && !isComplete(file, expectedBytes)) {
                    "failed"
                } else {
                    statusName(statusCode)
                }
            // A failure with no system reason code is given ERROR_SYSTEM_WROTE_INCOMPLETE_FILE,
            // which also covers a "successful" job whose file is the wrong size.
            return statusMap(
                status = status,
                file = file,
                totalBytes = total,
                downloadId = downloadId,
                downloadedBytes = downloaded,
                reason =
                    if (status == "failed" && reason == 0) ERROR_SYSTEM_WROTE_INCOMPLETE_FILE else reason,
            )
        }
        return statusMap("missing", file, expectedBytes)
    }

    private fun statusMap(
        status: String,
        file: File,
        totalBytes: Long,
        downloadId: Long = -1L,
        downloadedBytes: Long = file.length(),
        reason: Int = 0,
        backend: String = BACKEND_DOWNLOAD_MANAGER,
    ): WritableMap =
        Arguments.createMap().apply {
            putString("status", status)
            putString("path", file.absolutePath)
            // An empty string means there is no DownloadManager job, as with the foreground
            // backend.
            putString("downloadId", if (downloadId >= 0L) downloadId.toString() else "")
            // Byte counts are sent as doubles because JavaScript numbers are doubles.
            putDouble("downloadedBytes", downloadedBytes.toDouble())
            putDouble("totalBytes", totalBytes.toDouble())
            putInt("reason", reason)
            putString("backend", backend)
        }

    private fun statusName(status: Int): String =
        when (status) {
            DownloadManager.STATUS_PENDING -> "pending"
            DownloadManager.STATUS_RUNNING -> "running"
            DownloadManager.STATUS_PAUSED -> "paused"
            DownloadManager.STATUS_SUCCESSFUL -> "successful"
            DownloadManager.STATUS_FAILED -> "failed"
            else -> "missing"
        }

    private fun safeDownloadUri(value: String): Uri {
        val uri = Uri.parse(value)
        // Only https URLs on MODEL_DOWNLOAD_HOST are accepted, before any file or preference is
        // touched.
        if (uri.scheme != "https" || uri.host != MODEL_DOWNLOAD_HOST) {
            throw IllegalStateException("Model downloads must use the configured OSS host")
        }
        return uri
    }

    private fun downloadFile(fileName: String): File {
        // The pattern allows no slash, and the ".." check also rejects names like "a..b", so the
        // result always stays directly inside SnackModels.
        if (!SAFE_FILE_NAME.matches(fileName) || fileName.contains("..")) {
            throw IllegalStateException("Invalid model file name")
        }
        val base = reactApplicationContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: throw IllegalStateException("External app storage is unavailable")
        return File(File(base, DIRECTORY_NAME), fileName)
    }

    private fun isComplete(file: File, expectedBytes: Long): Boolean =
        file.exists() && file.length() >= (expectedBytes * COMPLETION_RATIO).toLong() &&
            file.length() <= (expectedBytes * 1.01).toLong()

    private fun downloadIdKey(fileName: String): String = "download_id_$fileName"

    private fun backendKey(fileName: String): String = "backend_$fileName"

    // Devices from these vendors always use the foreground downloader.
    private fun shouldUseForegroundDownloader(fileName: String): Boolean {
        // A saved foreground choice takes priority over the device check.
        if (preferences.getString(backendKey(fileName), null) == BACKEND_FOREGROUND) return true
        // Manufacturer, brand and display build strings are joined and lowercased, so any one of
        // them can match a listed vendor.
        val vendor = "${Build.MANUFACTURER} ${Build.BRAND} ${Build.DISPLAY}".lowercase()
        return vendor.contains("xiaomi") ||
            vendor.contains("redmi") ||
            vendor.contains("poco") ||
            vendor.contains("miui") ||
            vendor.contains("hyperos") ||
            vendor.contains("oppo") ||
            vendor.contains("oneplus") ||
            vendor.contains("realme") ||
            vendor.contains("coloros") ||
            vendor.contains("vivo") ||
            vendor.contains("iqoo") ||
            vendor.contains("originos") ||
            vendor.contains("funtouch")
    }

    private fun isNonRecoverableFailure(reason: Int): Boolean =
        reason == DownloadManager.ERROR_INSUFFICIENT_SPACE ||
            reason == DownloadManager.ERROR_DEVICE_NOT_FOUND ||
            reason in 400..499 &&
            reason !in setOf(408, 425, 429)

    private fun Cursor.intValue(column: String): Int =
        getInt(getColumnIndexOrThrow(column))

    private fun Cursor.longValue(column: String): Long =
        getLong(getColumnIndexOrThrow(column))

    /**
     * The system service is looked up again on every access and never cached.
     */
    private val downloadManager: DownloadManager
        get() = reactApplicationContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    /**
     * Both backends' keys live in one private preferences file, keyed per file name.
     */
    private val preferences
        get() =
            reactApplicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    companion object {
        private const val DIRECTORY_NAME = "SnackModels"
        private const val PREFERENCES_NAME = "snack_model_downloads"
        private const val MODEL_DOWNLOAD_HOST = "static.models.example"
        private const val COMPLETION_RATIO = 0.995
        private const val ERROR_SYSTEM_WROTE_INCOMPLETE_FILE = 1004
        private const val TAG = "SnackModelDownload"
        private const val BACKEND_DOWNLOAD_MANAGER = "download_manager"
        private const val BACKEND_FOREGROUND = "foreground"
        private val SAFE_FILE_NAME = Regex("^[A-Za-z0-9._-]+$")
    }
}
