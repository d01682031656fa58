/*
 * Exercises the NoteSummarySync module on Robolectric from start to finish. submit writes a
 * request file under noBackupFilesDir/summary-sync and enqueues unique work named by the id. The
 * test releases that work's constraints so NoteSummaryWorker runs, and a local HttpServer records
 * each request and replies with the status and body held in answer. result, remove and cancelAll
 * are then checked against the stored files and WorkManager's state. The worker tests skip the
 * module: they write request files by hand and call doWork at a chosen run attempt to see when it
 * retries and when it stores a result.
 */
package com.pelnoro.snack

import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NoteSummarySyncTest {
  private val host = Host()
  private val sync = host.module<NoteSummarySyncModule>("NoteSummarySync")
  private val received = mutableListOf<String>()
  private var answer = 200 to "saved"
  /**
   * Port 0 lets the system pick a free port, which url reads back from server.address. Each
   * request is logged as method, X-Token header and body in one string, so a test compares a
   * single value.
   */
  private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
    createContext("/") { exchange ->
      received += "${exchange.requestMethod} ${exchange.requestHeaders.getFirst("X-Token")} " +
        exchange.requestBody.readBytes().decodeToString()
      // answer is read when the request arrives, so a test can change the status and body between
      // runs.
      val body = answer.second.toByteArray()
      exchange.sendResponseHeaders(answer.first, body.size.toLong())
      exchange.responseBody.use { it.write(body) }
    }
    start()
  }
  private val url = "http://localhost:${server.address.port}/notes/1/summary"
  /**
   * With SynchronousExecutor, released work runs on the calling thread, which is why received can
   * be checked right after runQueued.
   */
  private val workManager = WorkManagerTestInitHelper.initializeTestWorkManager(
    host.app,
    Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
  ).let { WorkManager.getInstance(host.app) }

  @After fun stop() = server.stop(0)

  /**
   * Runs block with a fresh Answer and returns it once settled, so its value or code can be read.
   */
  private fun call(block: (Answer) -> Unit) = Answer().also(block).await()

  private fun submit(id: String, headers: String = """{"X-Token":"t1"}""") =
    call { sync.submit(id, url, headers, """{"summary":"hi"}""", it) }

  /**
   * Enqueued work waits on its constraints, and marking them all met through the test driver
   * starts the worker. single() fails the test unless exactly one work entry has this id.
   */
  private fun runQueued(id: String) {
    val work = workManager.getWorkInfosForUniqueWork(id).get().single()
    WorkManagerTestInitHelper.getTestDriver(host.app)!!.setAllConstraintsMet(work.id)
  }

  private fun file(name: String) = File(host.app.noBackupFilesDir, "summary-sync/$name")

  @Test
  fun submitSendsThePutAndResultReadsWhatWasStored() {
    // A null code means submit resolved rather than rejected.
    assertNull(submit("note-1").code)
    runQueued("note-1")
    assertEquals(listOf("""PUT t1 {"summary":"hi"}"""), received)
    // result resolves with a JSON string holding the stored status and body. Once answered, the
    // request file is gone.
    val result = JSONObject(call { sync.result("note-1", it) }.value as String)
    assertEquals(200, result.getInt("status"))
    assertEquals("saved", result.getString("body"))
    assertFalse(file("note-1.request").exists())

    // A result already there: a second submit queues nothing.
    submit("note-1")
    // A single SUCCEEDED entry shows the earlier run is still the only work under this id.
    assertEquals(listOf(WorkInfo.State.SUCCEEDED), workManager.getWorkInfosForUniqueWork("note-1").get().map { it.state })

    // After remove, the result file is deleted and result resolves with null.
    call { sync.remove("note-1", it) }
    assertFalse(file("note-1.result").exists())
    assertNull(call { sync.result("note-1", it) }.value)
  }

  @Test
  fun cancelAllCancelsQueuedWorkAndKeepsTheFiles() {
    submit("note-2")
    call { sync.cancelAll(it) }
    assertEquals(WorkInfo.State.CANCELLED, workManager.getWorkInfosForUniqueWork("note-2").get().single().state)
    assertTrue(file("note-2.request").exists())
    assertTrue(received.isEmpty())
  }

  @Test
  fun badIdsAndHeadersReject() {
    // A path-like id and headers given as a JSON array both reject with code "submit". The
    // rejected headers leave no request file.
    assertEquals("submit", submit("../note").code)
    assertEquals("submit", submit("note-3", headers = "[]").code)
    assertFalse(file("note-3.request").exists())
  }

  /**
   * Builds the worker directly with only the id as input. setRunAttemptCount places the run at a
   * given attempt without real retries.
   */
  private fun runWorker(id: String, attempt: Int): ListenableWorker.Result =
    TestWorkerBuilder.from(host.app, NoteSummaryWorker::class.java, Executors.newSingleThreadExecutor())
      .setInputData(Data.Builder().putString("id", id).build())
      .setRunAttemptCount(attempt)
      .build()
      .doWork()

  @Test
  fun workerRetriesServerAndSendErrorsWhileAttemptsRemainAndStoresTheRest() {
    // This is the request file the worker reads: a JSON object with url, a headers object and a
    // body string.
    file("note-4.request").apply { parentFile!!.mkdirs() }
      .writeText(JSONObject().put("url", url).put("headers", JSONObject()).put("body", "x").toString())
    // A 503 retries at attempt 7 and keeps the request file. At attempt 8 the 503 is stored and
    // the work succeeds, so the last retry falls between attempts 7 and 8.
    answer = 503 to "busy"
    assertEquals(ListenableWorker.Result.retry(), runWorker("note-4", attempt = 7))
    assertTrue(file("note-4.request").exists())
    assertEquals(ListenableWorker.Result.success(), runWorker("note-4", attempt = 8))
    assertEquals(503, JSONObject(file("note-4.result").readText()).getInt("status"))

    file("note-5.request").writeText(JSONObject().put("url", url).put("headers", JSONObject()).put("body", "x").toString())
    // A 4xx is not retried even at attempt 0. It is stored at once as status then body, in exactly
    // this key order.
    answer = 404 to "no such note"
    assertEquals(ListenableWorker.Result.success(), runWorker("note-5", attempt = 0))
    assertEquals("""{"status":404,"body":"no such note"}""", file("note-5.result").readText())

    // A request that cannot be sent retries like a 5xx, then stores status 0 with the error.
    file("note-7.request").writeText(JSONObject().put("url", "no url").put("headers", JSONObject()).put("body", "x").toString())
    assertEquals(ListenableWorker.Result.retry(), runWorker("note-7", attempt = 7))
    assertEquals(ListenableWorker.Result.success(), runWorker("note-7", attempt = 8))
    assertEquals(0, JSONObject(file("note-7.result").readText()).getInt("status"))
    // Storing the final result also deletes its request file.
    assertFalse(file("note-7.request").exists())

    // A request already answered or removed ends the work as success, sending nothing.
    received.clear()
    // No note-6.request was ever written, which covers the already answered or removed case.
    assertEquals(ListenableWorker.Result.success(), runWorker("note-6", attempt = 0))
    assertTrue(received.isEmpty())
  }
}
