/*
 * Serves locally cached chat media to a WebView through a custom `snack-media` URL scheme. JS
 * calls `setActiveScope`, and `interceptRequest` parses each URL into scope, kind and hash,
 * refusing it unless the scope equals that shared `activeScopeKey`. A matching file under
 * `cacheDir/msg-media/<scope>/<kind>` is returned whole (200) or as one byte range (206). Video
 * ranges are capped per response and read through `BoundedFileInputStream`. Until a valid scope
 * has been set, every well-formed request gets 403.
 */
package com.pelnoro.snack

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile

class SnackMediaCacheModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  override fun getName(): String = "SnackMediaCache"

  @ReactMethod
  fun setActiveScope(scopeKey: String?) {
    // Input is trimmed and lowercased, so " ABC…" with 32 hex characters is accepted; an invalid
    // key is ignored and the previously stored scope stays active rather than being cleared.
    val scope = scopeKey?.trim()?.lowercase()
    if (scope != null && isHex(scope, 32)) activeScopeKey = scope
  }

  @ReactMethod
  fun clearActiveScope() {
    // A null scope never equals a parsed scope key, so every later request is answered with 403
    // until a new scope is set.
    activeScopeKey = null
  }

  companion object {
    // 受控读取块大小：即使 WebView 请求整文件 Range，也不把整段大视频
    // 一次性映射为 FileInputStream；分段响应由 WebView 通过 Range 续取。
    private const val MAX_VIDEO_CHUNK_BYTES = 4L * 1024L * 1024L

    // 当前 native 作用域：缺失即拒绝，防止跨账号/跨 tenant 文件枚举。
    @Volatile private var activeScopeKey: String? = null

    /**
     * These kinds are also the subdirectory names under a scope directory, so only these four
     * folders can be reached.
     */
    private val allowedKinds = setOf("thumb", "image", "cover", "video")

    @JvmStatic
    @Throws(IOException::class)
    fun interceptRequest(context: Context, request: WebResourceRequest?): WebResourceResponse? {
      if (request == null) return null
      val url = request.url ?: return null
      // Returning null leaves other schemes to the WebView's normal loading.
      if (!"snack-media".equals(url.scheme, ignoreCase = true)) return null

      val (scopeKey, kind, hash) = parseUri(url.host, url.pathSegments) ?: return errorResponse(400, "Bad Request")
      if (activeScopeKey != scopeKey) return errorResponse(403, "Forbidden")

      val (file, contentType) = locateCachedFile(context, scopeKey, kind, hash) ?: return errorResponse(404, "Not Found")
      val total = file.length()
      // An empty file is treated as missing; `parseRange` also rejects a zero size.
      if (total <= 0L) return errorResponse(404, "Not Found")

      val rangeHeader = request.requestHeaders?.entries
        ?.firstOrNull { it.key.equals("Range", ignoreCase = true) }
        ?.value

      if (!rangeHeader.isNullOrBlank()) {
        // A malformed, multi-part or out-of-bounds range yields null and falls through to the full
        // 200 response rather than a 416.
        val range = parseRange(rangeHeader, total)
        if (range != null) {
          val (requestedStart, requestedEnd) = range
          // Example: a 10 MiB video with "bytes=0-" gives requestedEnd 10485759, capped to
          // 4194303, so length is 4194304 and Content-Range is "bytes 0-4194303/10485760"; the
          // WebView asks again for the rest. Non-video kinds get the whole requested span.
          val effectiveEnd =
            if (kind == "video") minOf(requestedEnd, requestedStart + MAX_VIDEO_CHUNK_BYTES - 1L)
            else requestedEnd
          val length = (effectiveEnd - requestedStart + 1L).coerceAtLeast(1L)
          val stream = BoundedFileInputStream(file, requestedStart, length)
          val headers = mutableMapOf(
            "Accept-Ranges" to "bytes",
            "Content-Length" to length.toString(),
            "Content-Range" to "bytes $requestedStart-$effectiveEnd/$total",
            "Access-Control-Allow-Origin" to "*",
            "Cache-Control" to "private, max-age=31536000, immutable",
          )
          return WebResourceResponse(contentType, null, 206, "Partial Content", headers, stream)
        }
      }

      val headers = mutableMapOf(
        "Accept-Ranges" to "bytes",
        "Content-Length" to total.toString(),
        "Access-Control-Allow-Origin" to "*",
        "Cache-Control" to "private, max-age=31536000, immutable",
      )
      // With no usable Range header, even a video is streamed in full in a single response.
      return WebResourceResponse(contentType, null, 200, "OK", headers, FileInputStream(file))
    }

    /**
     * Accepts two shapes: the scope as the URL host with exactly two path segments (kind/hash), or
     * any host with three segments (scope/kind/hash). Empty segments from doubled slashes are
     * dropped first so positions don't shift.
     */
    private fun parseUri(host: String?, pathSegments: List<String>?): Triple<String, String, String>? {
      val segments = pathSegments?.filter { it.isNotEmpty() } ?: emptyList()
      val scopeKey: String
      val kind: String
      val hash: String
      when {
        isHex(host?.lowercase() ?: "", 32) && segments.size == 2 -> {
          scopeKey = host!!.lowercase()
          kind = segments[0].lowercase()
          hash = segments[1].lowercase()
        }
        segments.size == 3 -> {
          scopeKey = segments[0].lowercase()
          kind = segments[1].lowercase()
          hash = segments[2].lowercase()
        }
        else -> return null
      }
      // Both shapes are validated here. Lowercase-hex keys and hashes cannot contain separators or
      // dots, so the `File` path built from them stays inside the kind directory.
      if (!isHex(scopeKey, 32) || !allowedKinds.contains(kind) || !isHex(hash, 64)) return null
      return Triple(scopeKey, kind, hash)
    }

    private fun locateCachedFile(
      context: Context,
      scopeKey: String,
      kind: String,
      hash: String,
    ): Pair<File, String>? {
      val dir = File(File(File(context.cacheDir, "msg-media"), scopeKey), kind)
      if (!dir.isDirectory) return null
      // The trailing dot keeps a hash from matching a longer name that merely starts with it; the
      // text after the last dot then picks the MIME type.
      val prefix = "$hash."
      for (file in dir.listFiles() ?: return null) {
        val name = file.name
        if (!file.isFile || !name.startsWith(prefix)) continue
        // Skips files still being written under a ".tmp." name.
        if (name.contains(".tmp.")) continue
        val extension = name.substringAfterLast('.', "").lowercase()
        // If several files match, the first one in `listFiles` order wins, and that order is
        // unspecified.
        return file to mimeForExt(extension, kind)
      }
      return null
    }

    /**
     * Handles a single "bytes=" range only and returns an inclusive start/end pair within the
     * file.
     */
    private fun parseRange(header: String, fileSize: Long): Pair<Long, Long>? {
      if (fileSize <= 0L) return null
      val trimmed = header.trim()
      if (!trimmed.startsWith("bytes=")) return null
      val spec = trimmed.removePrefix("bytes=")
      if (spec.contains(',')) return null
      val pair = spec.split('-', limit = 2)
      if (pair.size != 2) return null
      val rawStart = pair[0].trim()
      val rawEnd = pair[1].trim()
      return if (rawStart.isEmpty()) {
        val suffix = rawEnd.toLongOrNull() ?: return null
        if (suffix <= 0L) return null
        (fileSize - suffix).coerceAtLeast(0L) to fileSize - 1L
      } else {
        val start = rawStart.toLongOrNull() ?: return null
        if (start < 0L || start >= fileSize) return null
        val end = when {
          rawEnd.isEmpty() -> fileSize - 1L
          else -> rawEnd.toLongOrNull() ?: return null
        }
        if (end < start) return null
        // An end past the file is clamped: "bytes=900-5000" on 1000 bytes gives 900..999.
        start to minOf(end, fileSize - 1L)
      }
    }

    /**
     * Only lowercase a–f count as hex, which is why callers lowercase first.
     */
    private fun isHex(value: String, length: Int): Boolean =
      value.length == length && value.all { it in '0'..'9' || it in 'a'..'f' }

    /**
     * Unknown or missing extensions fall back to the kind: mp4 for video, JPEG for everything
     * else.
     */
    private fun mimeForExt(extension: String, kind: String): String = when (extension) {
      "jpg", "jpeg" -> "image/jpeg"
      "png" -> "image/png"
      "webp" -> "image/webp"
      "gif" -> "image/gif"
      "heic" -> "image/heic"
      "heif" -> "image/heif"
      "mp4" -> "video/mp4"
      "webm" -> "video/webm"
      "mov" -> "video/quicktime"
      else -> if (kind == "video") "video/mp4" else "image/jpeg"
    }

    private fun errorResponse(status: Int, reason: String): WebResourceResponse {
      // The CORS header is set on errors too, so page scripts can read the status.
      val headers = mapOf("Access-Control-Allow-Origin" to "*")
      val body = reason.toByteArray(Charsets.UTF_8)
      return WebResourceResponse(
        "text/plain",
        "utf-8",
        status,
        reason,
        headers,
        body.inputStream(),
      )
    }
  }

  /**
   * Reads at most `remaining` bytes starting at `offset`; the file is opened and positioned as
   * soon as the stream is constructed.
   */
  private class BoundedFileInputStream(file: File, offset: Long, private var remaining: Long) : InputStream() {
    private val raf = RandomAccessFile(file, "r").apply { seek(offset) }

    override fun read(): Int {
      if (remaining <= 0L) return -1
      val value = raf.read()
      if (value >= 0) remaining -= 1L
      return value
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
      if (remaining <= 0L) return -1
      // The limit is no larger than `len`, so it fits in an Int, and no read can go past the
      // requested span.
      val limit = minOf(len.toLong(), remaining).toInt()
      val count = raf.read(b, off, limit)
      // At end of file, `count` is -1 and `remaining` is left unchanged.
      if (count > 0) remaining -= count.toLong()
      return count
    }

    override fun close() = raf.close()
  }
}
