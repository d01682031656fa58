/*
 * Tests SnackFilePreview on Robolectric with a local HttpServer that logs each request's Cookie
 * header. The server serves image bytes only at /api/snack/files/7/content, redirects file 8
 * there, and answers anything else with 404. A preview of a local file or a downloaded URL is
 * copied into cache/file-previews and opened in a viewer started for a result. The test reads the
 * viewer intent's data back through the content resolver. Failed downloads and cancellation must
 * leave no copy behind.
 */
package com.pelnoro.snack

import android.app.Activity
import android.content.Intent
import com.facebook.react.bridge.JavaOnlyMap
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SnackFilePreviewTest {
  private val host = Host()
  private val preview = host.module<SnackFilePreviewModule>("SnackFilePreview")
  private val image = ByteArray(64) { it.toByte() }
  private val cookies = mutableListOf<String?>()
  /**
   * Port 0 picks a free port, and the redirect's Location is built from the same port so it points
   * back at file 7.
   */
  private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
    createContext("/") { exchange ->
      cookies += exchange.requestHeaders.getFirst("Cookie")
      when (exchange.requestURI.path) {
        "/api/snack/files/7/content" -> exchange.sendResponseHeaders(200, image.size.toLong())
        "/api/snack/files/8/content" -> {
          exchange.responseHeaders.add("Location", "http://localhost:${address.port}/api/snack/files/7/content")
          exchange.sendResponseHeaders(302, -1)
        }
        else -> exchange.sendResponseHeaders(404, -1)
      }
      // Only a 200 writes a body, since 302 and 404 were sent with length -1, meaning no body.
      exchange.responseBody.use { if (exchange.responseCode == 200) it.write(image) }
    }
    start()
  }
  private val origin = "http://localhost:${server.address.port}"
  private val previews = File(host.app.cacheDir, "file-previews")

  @After fun stop() = server.stop(0)

  /**
   * Each option is put into a Java-only map as a string, the form the module reads from
   * JavaScript.
   */
  private fun open(vararg options: Pair<String, String>) =
    Answer().also { preview.preview(JavaOnlyMap().apply { options.forEach { (key, value) -> putString(key, value) } }, it) }.await()

  private fun viewer(): Intent = shadowOf(host.activity).nextStartedActivityForResult.intent

  private fun read(intent: Intent) = host.app.contentResolver.openInputStream(intent.data!!)!!.readBytes()

  @Test
  fun cachedImageOpensInAViewerAndItsResultRemovesTheCopy() {
    // The upper-case .PNG extension still gives image/png, so the type lookup does not depend on
    // case.
    val photo = File(host.app.cacheDir, "photos/Photo.PNG").apply { parentFile!!.mkdirs(); writeBytes(image) }
    assertEquals("opened", open("localPath" to "file://${photo.path}").map.getString("status"))
    val intent = viewer()
    assertEquals("image/png", intent.type)
    assertArrayEquals(image, read(intent))
    // A RESULT_OK for request code 9471 deletes the copy, leaving file-previews empty.
    host.context.onActivityResult(host.activity, 9471, Activity.RESULT_OK, null)
    assertEquals(0, previews.listFiles()!!.size)
  }

  @Test
  fun mediaUrlIsDownloadedWithTheCookieAndOpened() {
    val answer = open("url" to "$origin/api/snack/files/7/content", "origin" to origin, "cookie" to "sid=1", "mimeType" to "image/jpeg")
    assertEquals("opened", answer.map.getString("status"))
    // The cookie option travels as the Cookie header of the single download request.
    assertEquals(listOf<String?>("sid=1"), cookies)
    assertArrayEquals(image, read(viewer()))
  }

  @Test
  fun refusedRoutesMissingCookiesPlainRedirectsAndErrorsLeaveNoFolder() {
    // Four failing cases, in order: a /raw route instead of /content, no cookie, a redirect to an
    // otherwise valid file, and a 404. Each rejects with PREVIEW_DOWNLOAD_FAILED, with the url as
    // the assertion message.
    for (options in listOf(
      arrayOf("url" to "$origin/api/snack/files/7/raw", "origin" to origin, "cookie" to "sid=1"),
      arrayOf("url" to "$origin/api/snack/files/7/content", "origin" to origin),
      arrayOf("url" to "$origin/api/snack/files/8/content", "origin" to origin, "cookie" to "sid=1"),
      arrayOf("url" to "$origin/api/snack/files/9/content", "origin" to origin, "cookie" to "sid=1"),
    )) {
      assertEquals(options[0].second, "PREVIEW_DOWNLOAD_FAILED", open(*options).code)
    }
    // The folder may not exist at all, so a null listing counts as empty.
    assertEquals(0, previews.listFiles()?.size ?: 0)
  }

  @Test
  fun cancelRejectsAPendingPreview() {
    val photo = File(host.app.cacheDir, "photo.jpg").apply { writeBytes(image) }
    // This call is not awaited, so cancel arrives while the preview is still pending.
    val pending = Answer().also { preview.preview(JavaOnlyMap.of("localPath", photo.path), it) }
    preview.cancel()
    assertEquals("PREVIEW_CANCELLED", pending.await().code)
    // listFiles()!! fails if the folder is gone, and none of its entries may remain.
    assertFalse(previews.listFiles()!!.any { it.exists() })
  }
}
