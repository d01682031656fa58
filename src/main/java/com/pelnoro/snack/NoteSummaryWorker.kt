/*
 * Background job that sends one stored request as a PUT and saves the response next to it. It
 * loads id.request, copies its headers, writes the body, and stores status and body in id.result
 * before deleting the request.
 */
package com.pelnoro.snack

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class NoteSummaryWorker(
  context: Context,
  parameters: WorkerParameters,
) : Worker(context, parameters) {
  override fun doWork(): Result {
    // With no id there is nothing to find, so it fails without retrying.
    val id = inputData.getString("id") ?: return Result.failure()
    return try {
      val request = syncFile(applicationContext, id, ".request")
      // A missing request means it was removed or already answered, so the run ends as success.
      if (!request.exists()) return Result.success()
      val job = JSONObject(request.readText())
      val connection = URL(job.getString("url")).openConnection() as HttpURLConnection
      connection.requestMethod = "PUT"
      connection.connectTimeout = 20_000
      connection.readTimeout = 30_000
      // Redirects are not followed, so a 3xx status is stored as the result.
      connection.instanceFollowRedirects = false
      connection.doOutput = true
      val headers = job.getJSONObject("headers")
      for (name in headers.keys()) connection.setRequestProperty(name, headers.getString(name))
      try {
        connection.outputStream.use { it.write(job.getString("body").toByteArray()) }
        val status = connection.responseCode
        // 5xx retries while runAttemptCount is 0 to 7; a 503 on the ninth run is stored like any
        // other status.
        if (status >= 500 && runAttemptCount < 8) return Result.retry()
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        // errorStream can be null, giving an empty body.
        val body = stream?.bufferedReader()?.use { it.readText() } ?: ""
        syncFile(applicationContext, id, ".result").writeText(
          JSONObject().put("status", status).put("body", body).toString(),
        )
        // The result is written before the request is deleted.
        request.delete()
        Result.success()
      } finally {
        connection.disconnect()
      }
    } catch (error: Exception) {
      // Errors retry on the same attempts as 5xx; on the ninth run status 0 and the error are stored.
      if (runAttemptCount < 8) return Result.retry()
      syncFile(applicationContext, id, ".result").writeText(
        JSONObject().put("status", 0).put("body", error.toString()).toString(),
      )
      syncFile(applicationContext, id, ".request").delete()
      Result.success()
    }
  }
}
