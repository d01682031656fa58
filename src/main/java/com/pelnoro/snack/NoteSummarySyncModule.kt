/*
 * Queues a stored HTTP upload per id and reports its outcome back to JavaScript. Files under
 * noBackupFilesDir/summary-sync carry the state. submit writes id.request with url, headers and
 * body, then enqueues a NoteSummaryWorker that sends it and writes id.result. JavaScript polls
 * result until it returns the stored status/body JSON, then calls remove to delete both files.
 */
package com.pelnoro.snack

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class NoteSummarySyncModule(
  private val context: ReactApplicationContext,
) : ReactContextBaseJavaModule(context) {
  override fun getName() = "NoteSummarySync"

  @ReactMethod
  fun submit(id: String, url: String, headers: String, body: String, promise: Promise) {
    try {
      // Once a result exists, submit queues nothing, so resubmitting an id needs remove first.
      if (syncFile(context, id, ".result").exists()) return promise.resolve(null)
      val request = syncFile(context, id, ".request")
      // An existing request file is kept, so a repeat submit with new arguments still sends the
      // first payload. headers must be a JSON object string, or JSONObject throws and the promise
      // rejects.
      if (!request.exists()) request.writeText(JSONObject()
        .put("url", url)
        .put("headers", JSONObject(headers))
        .put("body", body)
        .toString())
      // Only the id goes into input data; the worker reads the payload from the file. Failed runs
      // back off exponentially from 10 seconds.
      val work = OneTimeWorkRequest.Builder(NoteSummaryWorker::class.java)
        .setInputData(Data.Builder().putString("id", id).build())
        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
        .addTag("summary-sync").build()
      // KEEP drops this request while unique work named by the same id is still pending or
      // running.
      WorkManager.getInstance(context)
        .enqueueUniqueWork(id, ExistingWorkPolicy.KEEP, work)
      promise.resolve(null)
    } catch (error: Exception) { promise.reject("submit", "Could not queue summary", error) }
  }

  @ReactMethod
  fun result(id: String, promise: Promise) {
    try {
      val result = syncFile(context, id, ".result")
      promise.resolve(if (result.exists()) result.readText() else null)
    } catch (error: Exception) { promise.reject("read", error) }
  }

  @ReactMethod
  fun remove(id: String, promise: Promise) {
    // Queued work is not cancelled here; if it runs later it finds no request file and succeeds.
    syncFile(context, id, ".result").delete()
    syncFile(context, id, ".request").delete()
    promise.resolve(null)
  }

  @ReactMethod
  fun cancelAll(promise: Promise) {
    // Only work is cancelled; request and result files stay on disk.
    WorkManager.getInstance(context).cancelAllWorkByTag("summary-sync")
    promise.resolve(null)
  }
}

internal fun syncFile(context: Context, id: String, suffix: String): File {
  // Ids may hold only letters, digits and hyphens, so an id cannot add path separators; anything
  // else throws IllegalArgumentException.
  require(id.matches(Regex("^[a-zA-Z0-9-]+$")))
  return File(context.noBackupFilesDir, "summary-sync").apply { mkdirs() }
    .let { File(it, id + suffix) }
}
