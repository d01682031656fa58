/*
 * Copies an allowed cached file, or downloads an authenticated media URL, into a fresh cache
 * subfolder and opens it in an external viewer through a FileProvider content URI. Work runs one
 * job at a time on a background executor, and the result is posted to the main thread to launch
 * the viewer. A generation counter links preview and cancel: each preview captures it at the
 * start, cancel increments it, and in-flight reads and pending posts compare against it to abort.
 * Only one viewer folder is tracked in directory, which is replaced when a new viewer opens and
 * deleted on return, cancel or failure.
 */
package com.pelnoro.snack

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.content.FileProvider
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class SnackFilePreviewModule(context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context), ActivityEventListener {
  /**
   * A single thread runs queued previews one after another, in call order.
   */
  private val executor = Executors.newSingleThreadExecutor()
  private val main = Handler(Looper.getMainLooper())
  /**
   * Incremented only by cancel, and every preview compares it with the value captured when it was
   * called.
   */
  private val generation = AtomicInteger()
  /**
   * Volatile because the executor thread sets it and cancel, on another thread, disconnects it.
   */
  @Volatile private var connection: HttpURLConnection? = null
  private var directory: File? = null
  /**
   * Tags the viewer launch so onActivityResult cleans up only for this module's request.
   */
  private val requestCode = 9471
  /**
   * 100 * 1024 * 1024 = 104,857,600 bytes, applied both to the declared length and to the bytes
   * actually read.
   */
  private val maximumBytes = 100L * 1024 * 1024

  init {
    context.addActivityEventListener(this)
  }

  override fun getName(): String = "SnackFilePreview"

  @ReactMethod
  fun preview(options: ReadableMap, promise: Promise) {
    // Captured before queuing, so a cancel that happens while this job waits behind another still
    // stops it.
    val currentGeneration = generation.get()
    executor.execute {
      var folder: File? = null
      try {
        // A valid local path takes the copy branch and returns early, and null falls through to
        // the download.
        validatedLocalFile(options)?.let { source ->
          val previewFolder = File(reactApplicationContext.cacheDir, "file-previews/${UUID.randomUUID()}")
          folder = previewFolder
          check(previewFolder.mkdirs()) { "PREVIEW_CACHE_UNAVAILABLE" }
          // For example, "Photo.PNG" gives "png" and "image/png" unless a non-blank mimeType is
          // passed, and a name with no extension gives "jpg".
          val extension = source.extension.lowercase(Locale.ROOT).ifEmpty { "jpg" }
          val mime = when {
            options.hasKey("mimeType") && options.getString("mimeType")?.isNotBlank() == true ->
              options.getString("mimeType")!!
            extension == "mp4" -> "video/mp4"
            else -> "image/$extension"
          }
          val file = File(previewFolder, "media.$extension")
          source.copyTo(file, overwrite = true)
          // The generation is checked again on the main thread because cancel may run between the
          // copy and this post.
          main.post {
            if (currentGeneration != generation.get()) {
              previewFolder.deleteRecursively()
              promise.reject("PREVIEW_CANCELLED", "Preview cancelled")
              return@post
            }
            openViewer(file, mime, previewFolder, promise)
          }
          return@execute
        }
        val url = validatedUrl(options)
        // Without a cookie this throws and ends up as PREVIEW_DOWNLOAD_FAILED.
        val cookie = checkNotNull(options.getString("cookie")) { "PREVIEW_AUTH_REQUIRED" }
        val downloadFolder = File(reactApplicationContext.cacheDir, "file-previews/${UUID.randomUUID()}")
        folder = downloadFolder
        check(downloadFolder.mkdirs()) { "PREVIEW_CACHE_UNAVAILABLE" }
        val mime = if (options.hasKey("mimeType")) {
          options.getString("mimeType")?.trim()?.lowercase(Locale.ROOT)
        } else {
          null
        }
        val filename = options.getString("filename")?.trim().orEmpty()
        val extension = resolveMediaExtension(mime, filename)
        val safeMime = resolveMediaMime(mime, extension)
        val file = File(downloadFolder, "media.$extension")
        download(url, cookie, file, currentGeneration)
        main.post {
          if (currentGeneration != generation.get()) {
            downloadFolder.deleteRecursively()
            promise.reject("PREVIEW_CANCELLED", "Preview cancelled")
            return@post
          }
          openViewer(file, safeMime, downloadFolder, promise)
        }
      } catch (error: Exception) {
        // Any failure, including a failed check, removes the partly built folder and rejects with
        // one generic code.
        folder?.deleteRecursively()
        promise.reject("PREVIEW_DOWNLOAD_FAILED", "Unable to download preview")
      } finally {
        connection?.disconnect()
        connection = null
      }
    }
  }

  private fun resolveMediaExtension(mime: String?, filename: String): String {
    // Parameters after ';' are dropped, so "image/jpeg; q=1" gives jpg; an unknown mime with
    // filename "a.MP4" gives mp4; with neither, the result is jpg.
    val normalized = mime?.substringBefore(';')?.trim()
    return when (normalized) {
      "image/jpeg", "image/jpg" -> "jpg"
      "image/png" -> "png"
      "image/webp" -> "webp"
      "image/gif" -> "gif"
      "image/heic" -> "heic"
      "image/heif" -> "heif"
      "video/mp4" -> "mp4"
      else -> filename.substringAfterLast('.', "").lowercase(Locale.ROOT)
        .takeIf { it in setOf("jpg", "jpeg", "png", "webp", "gif", "heic", "heif", "mp4") }
        ?: "jpg"
    }
  }

  private fun resolveMediaMime(mime: String?, extension: String): String {
    val normalized = mime?.substringBefore(';')?.trim()
    if (!normalized.isNullOrEmpty() && (normalized.startsWith("image/") || normalized == "video/mp4")) {
      return normalized
    }
    return when (extension) {
      "png" -> "image/png"
      "webp" -> "image/webp"
      "gif" -> "image/gif"
      "mp4" -> "video/mp4"
      "heic" -> "image/heic"
      "heif" -> "image/heif"
      else -> "image/jpeg"
    }
  }

  private fun validatedLocalFile(options: ReadableMap): File? {
    if (!options.hasKey("localPath")) return null
    val rawPath = options.getString("localPath")?.trim()
    // Paths containing ".." or NUL are refused before canonicalizing.
    if (rawPath.isNullOrEmpty() || rawPath.contains("..") || rawPath.contains('\u0000')) {
      return null
    }
    val path = rawPath.removePrefix("file://")
    val file = File(path).canonicalFile
    val allowed = reactApplicationContext.cacheDir.canonicalFile
    // The separator is appended so a sibling such as "cache2" can't match, and the cache directory
    // itself is also refused.
    return if (file.path.startsWith(allowed.path + File.separator) && file.isFile) file else null
  }

  private fun validatedUrl(options: ReadableMap): URL {
    val url = URI(checkNotNull(options.getString("url")) { "INVALID_PREVIEW_URL" })
    val origin = URI(checkNotNull(options.getString("origin")) { "INVALID_PREVIEW_URL" })
    // The URL must share scheme, host and port with the origin and carry no user info.
    check(url.scheme == origin.scheme && url.host == origin.host && url.port == origin.port && url.userInfo == null)
    check(url.scheme in listOf("https", "http"))
    // The path must be exactly one of these numeric-id content routes, and the query string is not
    // part of the path.
    check(
      Regex("^/api/(?:(?:snack|jxxq)/files/\\d+/content|task-hub/project-assets/\\d+/content|snack/direct-chats/\\d+/attachments/\\d+)$")
        .matches(url.path)
    )
    return url.toURL()
  }

  private fun request(url: URL, cookie: String?): HttpURLConnection =
    (url.openConnection() as HttpURLConnection).apply {
      // Redirects are handled in download, so the cookie isn't sent automatically to another
      // location.
      instanceFollowRedirects = false
      connectTimeout = 15_000
      readTimeout = 60_000
      cookie?.let { setRequestProperty("Cookie", it) }
      // Stored so that cancel can disconnect it.
      connection = this
    }

  private fun download(url: URL, cookie: String, file: File, epoch: Int) {
    var current = request(url, cookie)
    // Follow one HTTPS redirect without forwarding the cookie.
    if (current.responseCode in listOf(301, 302, 303, 307, 308)) {
      val location = checkNotNull(current.getHeaderField("Location")) { "PREVIEW_REDIRECT_INVALID" }
      val redirect = URL(url, location)
      // A relative Location is resolved against the original URL, and the target must be https
      // with no user info.
      check(redirect.protocol == "https" && redirect.userInfo == null)
      current.disconnect()
      current = request(redirect, null)
    }
    // Only one redirect is followed, so a second redirect fails here.
    check(current.responseCode == 200)
    // An unknown length is -1 and passes this check, and the loop enforces the limit instead.
    check(current.contentLengthLong <= maximumBytes)
    var size = 0L
    val start = System.nanoTime()
    current.inputStream.use { input ->
      file.outputStream().use { output ->
        val buffer = ByteArray(65_536)
        while (true) {
          val read = input.read(buffer)
          if (read == -1) break
          size += read
          // Stops on the byte limit, on a cancel (changed generation), or after 60 seconds in
          // total (60,000,000,000 ns).
          check(size <= maximumBytes && epoch == generation.get() && System.nanoTime() - start < 60_000_000_000L)
          output.write(buffer, 0, read)
        }
      }
    }
    // An empty body counts as a failure.
    check(size > 0)
  }

  private fun openViewer(file: File, mime: String, folder: File, promise: Promise) {
    try {
      val activity = currentActivity ?: throw IllegalStateException("PREVIEW_WINDOW_UNAVAILABLE")
      // Uses the package name plus ".snack-files" as the authority; any exception here lands in
      // the generic catch below.
      val uri = FileProvider.getUriForFile(
        reactApplicationContext,
        "${reactApplicationContext.packageName}.snack-files",
        file
      )
      val intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, mime)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      // The previous viewer's folder is removed before the new one is tracked.
      directory?.deleteRecursively()
      directory = folder
      activity.startActivityForResult(intent, requestCode)
      // Resolves once the viewer starts, not when it closes.
      promise.resolve(Arguments.createMap().apply { putString("status", "opened") })
    } catch (_: ActivityNotFoundException) {
      folder.deleteRecursively()
      directory = null
      promise.resolve(Arguments.createMap().apply { putString("status", "unsupported") })
    } catch (_: Exception) {
      folder.deleteRecursively()
      directory = null
      promise.reject("PREVIEW_UNAVAILABLE", "Native viewer unavailable")
    }
  }

  @ReactMethod
  fun cancel() {
    // After the increment, every captured generation is stale, so queued jobs, read loops and
    // pending posts abort.
    generation.incrementAndGet()
    connection?.disconnect()
    // The cleanup is posted to the main thread, where openViewer sets directory.
    main.post {
      directory?.deleteRecursively()
      directory = null
    }
  }

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    // Any result code ends the preview and deletes its folder.
    if (requestCode == this.requestCode) {
      directory?.deleteRecursively()
      directory = null
    }
  }

  override fun onNewIntent(intent: Intent) = Unit

  /**
   * Cancels work, interrupts the executor and unregisters the listener before the base teardown.
   */
  override fun invalidate() {
    cancel()
    executor.shutdownNow()
    reactApplicationContext.removeActivityEventListener(this)
    super.invalidate()
  }
}
