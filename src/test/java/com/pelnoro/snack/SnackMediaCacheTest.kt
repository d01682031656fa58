/*
 * Tests SnackMediaCacheModule.interceptRequest, which serves files stored under
 * cacheDir/msg-media/<scope>/<kind>/<hash>.<ext> for snack-media URLs, but only for the scope set
 * active through the module. The init block clears any active scope, then writes an image, a 5 MiB
 * video and an empty thumbnail. Requests use an anonymous WebResourceRequest, so only the URL and
 * an optional range header vary.
 */
package com.pelnoro.snack

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SnackMediaCacheTest {
  private val host = Host()
  private val cache = host.module<SnackMediaCacheModule>("SnackMediaCache")
  private val scope = "0123456789abcdef0123456789abcdef"
  private val hash = "ab".repeat(32)
  private val image = ByteArray(100) { it.toByte() }

  init {
    // Clearing first means each test starts with no active scope, which the first 403 relies on.
    cache.clearActiveScope()
    put("image", "$hash.png", image)
    put("video", "$hash.mp4", ByteArray(5 * 1024 * 1024))
    put("thumb", "$hash.jpg", ByteArray(0))
  }

  private fun put(kind: String, name: String, bytes: ByteArray) =
    File(host.app.cacheDir, "msg-media/$scope/$kind/$name").apply { parentFile!!.mkdirs() }.writeBytes(bytes)

  private fun get(url: String, range: String? = null): WebResourceResponse? =
    SnackMediaCacheModule.interceptRequest(host.app, object : WebResourceRequest {
      override fun getUrl() = Uri.parse(url)
      override fun isForMainFrame() = false
      override fun isRedirect() = false
      override fun hasGesture() = false
      override fun getMethod() = "GET"
      // The range header key is given in lower case.
      override fun getRequestHeaders() = if (range == null) emptyMap() else mapOf("range" to range)
    })

  @Test
  fun servesTheActiveScopesFilesWholeAndByRange() {
    assertEquals(403, get("snack-media://$scope/image/$hash")!!.statusCode)
    // Surrounding spaces and upper case are still accepted as the same scope.
    cache.setActiveScope(" ${scope.uppercase()} ")

    // The URL names the hash without an extension, and the stored file's .png gives the mime type.
    val whole = get("snack-media://$scope/image/$hash")!!
    assertEquals(200, whole.statusCode)
    assertEquals("image/png", whole.mimeType)
    assertArrayEquals(image, whole.data.readBytes())

    // A "files" segment before the scope is also accepted. bytes=10-19 is inclusive, giving 10
    // bytes, the same as copyOfRange(10, 20).
    val part = get("snack-media://files/$scope/image/$hash", "bytes=10-19")!!
    assertEquals(206, part.statusCode)
    assertEquals("bytes 10-19/100", part.responseHeaders["Content-Range"])
    assertArrayEquals(image.copyOfRange(10, 20), part.data.readBytes())

    // An open-ended range on the 5,242,880-byte video is capped at 4 MiB, giving bytes 0 to
    // 4,194,303.
    val video = get("snack-media://$scope/video/$hash", "bytes=0-")!!
    assertEquals("bytes 0-4194303/5242880", video.responseHeaders["Content-Range"])
    assertEquals(4 * 1024 * 1024, video.data.readBytes().size)

    cache.clearActiveScope()
    assertEquals(403, get("snack-media://$scope/image/$hash")!!.statusCode)
  }

  @Test
  fun refusesMalformedMissingAndForeignRequests() {
    cache.setActiveScope(scope)
    // audio gives 400, while cover gives 404 because no such file exists. The empty thumb file
    // also gives 404, and a URL with another scheme gives null.
    assertEquals(400, get("snack-media://$scope/audio/$hash")!!.statusCode)
    assertEquals(404, get("snack-media://$scope/cover/$hash")!!.statusCode)
    assertEquals(404, get("snack-media://$scope/thumb/$hash")!!.statusCode)
    assertNull(get("https://example.com/$scope/image/$hash"))
  }
}
