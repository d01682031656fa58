/*
 * Tests how AndroidModelDownloadModule picks between DownloadManager and
 * ModelDownloadForegroundService, and how it reports each through status. The model host is a
 * local HTTPS server serving a fixed 200000-byte model. The server records every Range header and
 * pauses halfway through each body until gate opens, so a test can catch a download while it runs
 * before letting it finish. Calls settle through Answer, and the service's download thread starts
 * only when a test calls runService.
 */
package com.pelnoro.snack

import android.app.DownloadManager
import android.content.Context
import android.os.Environment
import com.facebook.react.bridge.ReadableMap
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDownloadManager

/** The model host is a local HTTPS server, reached under its own name through the run's hosts file. */
@RunWith(RobolectricTestRunner::class)
class AndroidModelDownloadTest {
  private val host = Host()
  private val downloads = host.module<AndroidModelDownloadModule>("AndroidModelDownload")
  /**
   * The pattern depends on each byte's position, so bytes appended at the wrong offset fail the
   * array comparisons.
   */
  private val model = ByteArray(200_000) { (it * 31).toByte() }
  /**
   * Holds null for a request without a Range header, and is filled on the server's handler
   * threads.
   */
  private val ranges = mutableListOf<String?>()
  /** The server sends the first half of a body, then waits for this gate. */
  private val gate = CountDownLatch(1)
  /**
   * One PKCS12 store gives both the server key and the trusted certificate. The default socket
   * factory makes every HttpsURLConnection in the JVM trust it, the service's connection included.
   */
  private val tls = SSLContext.getInstance("TLS").apply {
    val password = "changeit".toCharArray()
    val keys = KeyStore.getInstance("PKCS12")
    AndroidModelDownloadTest::class.java.getResourceAsStream("/model-host.p12").use { keys.load(it, password) }
    init(
      KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers,
      TrustManagerFactory.getInstance("PKIX").apply { init(keys) }.trustManagers,
      null,
    )
    HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory)
  }
  private val server = HttpsServer.create(InetSocketAddress("localhost", 0), 0).apply {
    httpsConfigurator = HttpsConfigurator(tls)
    executor = Executors.newCachedThreadPool()
    createContext("/models/") { exchange ->
      val range = exchange.requestHeaders.getFirst("Range")
      ranges += range
      if (exchange.requestURI.path.endsWith("missing.bin")) return@createContext exchange.sendResponseHeaders(404, -1)
      // A header of bytes=1000- parses to 1000, and no header means a 200 answer from zero; the
      // declared length is what remains after the offset.
      val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
      exchange.sendResponseHeaders(if (range == null) 200 else 206, (model.size - from).toLong())
      exchange.responseBody.use { body ->
        val half = (from + model.size) / 2
        body.write(model, from, half - from)
        body.flush()
        gate.await(10, TimeUnit.SECONDS)
        body.write(model, half, model.size - half)
      }
    }
    start()
  }

  /**
   * Opening the gate first frees any handler still blocked before the server stops.
   */
  @After fun stop() {
    gate.countDown()
    server.stop(0)
  }

  private fun url(name: String) = "https://static.models.example:${server.address.port}/models/$name"

  private fun call(block: (Answer) -> Unit) = Answer().also(block).await()

  /**
   * Sizes are passed as doubles, the number type the bridge hands to the module.
   */
  private fun start(name: String, expected: Int = model.size) = call { downloads.start(url(name), name, expected.toDouble(), it) }

  private fun status(name: String, expected: Int = model.size) = call { downloads.status(name, expected.toDouble(), it) }.map

  private fun file(name: String) =
    File(host.app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "SnackModels/$name")

  private fun partial(name: String) = ModelDownloadForegroundService.partialFile(host.app, name)

  private val downloadManager get() = host.app.getSystemService(DownloadManager::class.java)

  /** Android's part: runs the service that the module asked to start. */
  private fun runService() {
    // Robolectric only records the start request, so this builds the service from that intent and
    // runs onStartCommand.
    Robolectric.buildService(ModelDownloadForegroundService::class.java, shadowOf(host.app).nextStartedService)
      .create().startCommand(0, 1)
  }

  private fun awaitStatus(name: String, wanted: String): ReadableMap {
    // Polls about every 20 ms, for up to 500 tries.
    repeat(500) {
      val current = status(name)
      if (current.getString("status") == wanted) return current
      Thread.sleep(20)
    }
    throw AssertionError("status never became $wanted: ${status(name)}")
  }

  @Test
  fun downloadManagerJobIsFollowedUntilTheFileIsComplete() {
    // An expected size of 1000 goes to DownloadManager, and the test then sets the shadow
    // request's status and byte counts by hand.
    val started = start("dm.bin", 1000).map
    assertEquals("download_manager", started.getString("backend"))
    val id = started.getString("downloadId")!!.toLong()
    val job = Shadow.extract<ShadowDownloadManager.ShadowRequest>(shadowOf(downloadManager).getRequest(id))
    job.setStatus(DownloadManager.STATUS_RUNNING)
    job.setBytesSoFar(400)
    job.setTotalSize(1000)
    assertEquals("running", status("dm.bin", 1000).getString("status"))
    assertEquals(400.0, status("dm.bin", 1000).getDouble("downloadedBytes"), 0.0)

    job.setStatus(DownloadManager.STATUS_SUCCESSFUL)
    // A successful request without the file on disk still carries a reason; only a file of the
    // expected size turns the status successful.
    assertEquals(1004, status("dm.bin", 1000).getInt("reason"))
    file("dm.bin").writeBytes(ByteArray(1000))
    assertEquals("successful", status("dm.bin", 1000).getString("status"))

    // Remove deletes the file, the DownloadManager request and the stored backend entry.
    assertEquals(null, call { downloads.remove("dm.bin", it) }.code)
    assertFalse(file("dm.bin").exists())
    assertEquals(null, shadowOf(downloadManager).getRequest(id))
    assertFalse(host.app.getSharedPreferences("snack_model_downloads", Context.MODE_PRIVATE).contains("backend_dm.bin"))
  }

  @Test
  fun listedVendorDownloadsInTheServiceResumingItsPartialFile() {
    // A listed manufacturer sends the download to the service, which resumes from the 1000 seeded
    // bytes. Because the server is paused, the running length falls strictly between 1000 and the
    // full size.
    ShadowBuild.setManufacturer("Xiaomi")
    partial("vendor.bin").apply { parentFile!!.mkdirs() }.writeBytes(model.copyOf(1000))
    assertEquals("foreground", start("vendor.bin").map.getString("backend"))
    runService()
    val running = awaitStatus("vendor.bin", "running").getDouble("downloadedBytes")
    assertTrue(running > 1000 && running < model.size)
    gate.countDown()
    assertEquals(model.size.toDouble(), awaitStatus("vendor.bin", "successful").getDouble("downloadedBytes"), 0.0)
    assertArrayEquals(model, file("vendor.bin").readBytes())
    assertEquals(listOf<String?>("bytes=1000-"), ranges)
  }

  @Test
  fun recoverablyFailedDownloadManagerJobHandsItsBytesToTheService() {
    // The gate opens at once, so the body is never held. Bytes left at the final path by a failed
    // DownloadManager job become the service's starting point, as the single bytes=5000- request
    // shows.
    gate.countDown()
    val id = start("handover.bin").map.getString("downloadId")!!.toLong()
    Shadow.extract<ShadowDownloadManager.ShadowRequest>(shadowOf(downloadManager).getRequest(id))
      .setStatus(DownloadManager.STATUS_FAILED)
    file("handover.bin").writeBytes(model.copyOf(5000))
    assertEquals("foreground", start("handover.bin").map.getString("backend"))
    runService()
    awaitStatus("handover.bin", "successful")
    assertArrayEquals(model, file("handover.bin").readBytes())
    assertEquals(listOf<String?>("bytes=5000-"), ranges)
  }

  @Test
  fun restartDownloadsInTheServiceAndRemoveStopsIt() {
    call { downloads.restart(url("restart.bin"), "restart.bin", model.size.toDouble(), it) }
    runService()
    awaitStatus("restart.bin", "running")
    // Removing while the server is paused must stop the thread and delete the partial file, so
    // nothing reappears after the gate opens.
    assertEquals(null, call { downloads.remove("restart.bin", it) }.code)
    gate.countDown()
    Thread.sleep(100)
    assertFalse(partial("restart.bin").exists())
    assertEquals("missing", status("restart.bin").getString("status"))
  }

  @Test
  fun refusedRequestsAndTheSizeTolerance() {
    call { downloads.restart(url("missing.bin"), "missing.bin", 10.0, it) }
    runService()
    assertEquals(404, awaitStatus("missing.bin", "failed").getInt("reason"))

    // A plain HTTP address, another host and a file name that escapes the folder are all refused
    // before any DownloadManager request is made.
    for (bad in listOf("http://static.models.example/models/a.bin", "https://models.example/a.bin")) {
      assertEquals("E_MODEL_DOWNLOAD_START", call { downloads.start(bad, "a.bin", 10.0, it) }.code)
    }
    assertEquals("E_MODEL_DOWNLOAD_START", start("../a.bin").code)
    assertEquals(0, shadowOf(downloadManager).requestCount)
    assertFalse(file("a.bin").parentFile!!.resolve("a.bin").exists())

    // 996 bytes of an expected 1000 count as complete, and 994 do not.
    file("near.bin").writeBytes(ByteArray(996))
    assertEquals("successful", status("near.bin", 1000).getString("status"))
    file("near.bin").writeBytes(ByteArray(994))
    assertEquals("missing", status("near.bin", 1000).getString("status"))
  }
}
