/*
 * Native React Native module that records audio, shares and exports files, and stores push context
 * for JavaScript. Audio calls go to an AndroidAudioCaptureSession; microphone recording starts
 * only after SystemAudioForegroundService.prepare calls back. System-audio requests first store a
 * PendingCapture and open the media projection consent screen, and onActivityResult finishes the
 * work later. pendingCapture is the state shared by requestPlaybackCapture, onActivityResult and
 * onHostDestroy, and only one consent request can be outstanding at a time. File exports run on
 * their own thread and write through MediaStore on Android 10+ or straight into Downloads on older
 * versions.
 */
package com.pelnoro.snack

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

class AndroidSystemModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext), ActivityEventListener, LifecycleEventListener {

  /**
   * Holds the operation ("start" or "switch"), the recording path (null for "switch") and the
   * promise to settle once the consent result arrives.
   */
  private data class PendingCapture(
    val operation: String,
    val path: String?,
    val promise: Promise
  )

  private val audioCapture = AndroidAudioCaptureSession(reactContext)
  /**
   * Set only while a consent screen is open; onActivityResult and onHostDestroy clear it, and a
   * second request while it is set throws.
   */
  private var pendingCapture: PendingCapture? = null

  // Stops the foreground service once the user revokes the projection and nothing is recording anymore.
  private val projectionCallback = object : MediaProjection.Callback() {
    override fun onStop() {
      audioCapture.onProjectionRevoked()
      if (!audioCapture.isActive()) {
        SystemAudioForegroundService.finish(reactApplicationContext)
      }
    }
  }

  /**
   * Without these registrations onActivityResult and onHostDestroy never fire, so a pending
   * consent promise would never settle.
   */
  init {
    reactContext.addActivityEventListener(this)
    reactContext.addLifecycleEventListener(this)
  }

  /**
   * Plain assignments to shared SnackPushPolicy fields, so the latest call replaces the earlier
   * values.
   */
  @ReactMethod
  fun setRemotePushContext(scope: String, path: String, foreground: Boolean) {
    SnackPushPolicy.scope = scope
    SnackPushPolicy.path = path
    SnackPushPolicy.foreground = foreground
  }

  /**
   * Reads and then removes "pending_open", so each stored value is returned at most once; the
   * promise resolves null when nothing is stored.
   */
  @ReactMethod
  fun consumeRemotePushOpen(promise: Promise) {
    val preferences = reactApplicationContext.getSharedPreferences("snack_push", Context.MODE_PRIVATE)
    val pending = preferences.getString("pending_open", null)
    preferences.edit().remove("pending_open").apply()
    promise.resolve(pending)
  }

  override fun getName(): String {
    return "AndroidSystem"
  }

  /**
   * True from API 29 (Q), matching the version check in requestPlaybackCapture.
   */
  override fun getConstants(): MutableMap<String, Any> {
    return mutableMapOf(
      "supportsSystemAudioCapture" to (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
    )
  }

  @ReactMethod
  fun startAudioRecording(path: String, source: String, promise: Promise) {
    try {
      // The promise is not settled here but later in onActivityResult; any source other than
      // "system" is recorded as microphone.
      if (source == "system") {
        requestPlaybackCapture(PendingCapture("start", path, promise))
        return
      }

      SystemAudioForegroundService.prepare(reactApplicationContext, "microphone") {
        // The prepare callback posts to the main looper, so start runs on the main thread; on
        // failure the service is finished so it does not keep running with nothing recording.
        Handler(Looper.getMainLooper()).post {
          try {
            audioCapture.start(path, "microphone")
            promise.resolve(audioStatusMap())
          } catch (error: Exception) {
            SystemAudioForegroundService.finish(reactApplicationContext)
            promise.reject("E_START_AUDIO_CAPTURE", error.message, error)
          }
        }
      }
    } catch (error: Exception) {
      // Catches synchronous throws, such as requestPlaybackCapture refusing on older Android, with
      // no current activity, or while another consent is pending.
      promise.reject("E_START_AUDIO_CAPTURE", error.message, error)
    }
  }

  @ReactMethod
  fun switchAudioSource(source: String, promise: Promise) {
    try {
      // A projection the session already holds is reused, so consent is asked for only when
      // switching to system audio without one.
      if (source == "system" && !audioCapture.hasProjection()) {
        requestPlaybackCapture(PendingCapture("switch", null, promise))
        return
      }

      audioCapture.switchSource(source)
      if (source == "microphone") {
        audioCapture.releaseUnusedProjection()
      }
      promise.resolve(audioStatusMap())
    } catch (error: Exception) {
      promise.reject("E_SWITCH_AUDIO_CAPTURE", error.message, error)
    }
  }

  @ReactMethod
  fun pauseAudioRecording(promise: Promise) {
    try {
      audioCapture.pause()
      promise.resolve(audioStatusMap())
    } catch (error: Exception) {
      promise.reject("E_PAUSE_AUDIO_CAPTURE", error.message, error)
    }
  }

  @ReactMethod
  fun resumeAudioRecording(promise: Promise) {
    try {
      audioCapture.resume()
      promise.resolve(audioStatusMap())
    } catch (error: Exception) {
      promise.reject("E_RESUME_AUDIO_CAPTURE", error.message, error)
    }
  }

  @ReactMethod
  fun stopAudioRecording(promise: Promise) {
    try {
      // The service is finished after stopping; the promise resolves null rather than a status
      // map.
      audioCapture.stop()
      SystemAudioForegroundService.finish(reactApplicationContext)
      promise.resolve(null)
    } catch (error: Exception) {
      promise.reject("E_STOP_AUDIO_CAPTURE", error.message, error)
    }
  }

  @ReactMethod
  fun getAudioRecordingStatus(promise: Promise) {
    promise.resolve(audioStatusMap())
  }

  @ReactMethod
  fun shareFile(path: String, mimeType: String, title: String, promise: Promise) {
    try {
      val file = localFile(path)
      if (!file.exists()) {
        promise.reject("E_FILE_NOT_FOUND", "File does not exist: ${file.absolutePath}")
        return
      }

      // getUriForFile throws when no provider is registered for the package name plus
      // ".snack-files" or the file lies outside its paths; the catch below rejects with
      // E_SHARE_FILE.
      val uri = FileProvider.getUriForFile(
        reactApplicationContext,
        "${reactApplicationContext.packageName}.snack-files",
        file
      )
      val intent = Intent(Intent.ACTION_SEND).apply {
        type = mimeType
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_TITLE, title)
        // The URI is placed in ClipData as well as EXTRA_STREAM so the read-grant flag on the
        // intent and on the chooser reaches the receiving app.
        clipData = ClipData.newRawUri(title, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }
      val chooser = Intent.createChooser(intent, title).apply {
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }
      // Starting from the application context, when no activity is available, needs
      // FLAG_ACTIVITY_NEW_TASK.
      if (currentActivity == null) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      (currentActivity ?: reactApplicationContext).startActivity(chooser)
      promise.resolve(null)
    } catch (error: Exception) {
      promise.reject("E_SHARE_FILE", error.message, error)
    }
  }

  @ReactMethod
  fun exportFile(path: String, relativeFolder: String, displayName: String, promise: Promise) {
    // Copying runs on a new thread, so the promise is settled from that thread rather than the
    // bridge thread.
    Thread {
      try {
        val source = localFile(path)
        if (!source.exists()) {
          promise.reject("E_FILE_NOT_FOUND", "File does not exist: ${source.absolutePath}")
          return@Thread
        }

        val safeFolder = safeRelativeFolder(relativeFolder)
        val safeName = safeDisplayName(displayName)
        val location = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          exportWithMediaStore(source, safeFolder, safeName)
        } else {
          exportToLegacyDownloads(source, safeFolder, safeName)
        }
        promise.resolve(location)
      } catch (error: Exception) {
        promise.reject("E_EXPORT_FILE", error.message, error)
      }
    }.start()
  }

  /**
   * The MIME type is always text/plain; for folder "SnackRecord/transcripts" and name "a.txt" the
   * entry goes to Download/SnackRecord/transcripts/a.txt, and IS_PENDING=1 keeps it hidden while
   * it is written.
   */
  private fun exportWithMediaStore(source: File, folder: String, displayName: String): String {
    val resolver = reactApplicationContext.contentResolver
    val values = ContentValues().apply {
      put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
      put(MediaStore.MediaColumns.MIME_TYPE, "text/plain")
      put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/$folder")
      put(MediaStore.MediaColumns.IS_PENDING, 1)
    }

    val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
      ?: throw IllegalStateException("Unable to create a file in Downloads")

    // The pending entry is removed again if anything goes wrong while writing it.
    try {
      resolver.openOutputStream(uri, "w")?.use { output ->
        source.inputStream().use { input -> input.copyTo(output) }
      } ?: throw IllegalStateException("Unable to open the Downloads file")

      // Values are cleared so the update changes only IS_PENDING; the returned location is the
      // content URI string, not a file path.
      values.clear()
      values.put(MediaStore.MediaColumns.IS_PENDING, 0)
      resolver.update(uri, values, null, null)
      return uri.toString()
    } catch (error: Exception) {
      resolver.delete(uri, null, null)
      throw error
    }
  }

  /**
   * Before Android 10 this needs WRITE_EXTERNAL_STORAGE, creates the folder if it is missing, and
   * uses uniqueFile so an existing export is never overwritten; it returns the absolute path.
   */
  private fun exportToLegacyDownloads(source: File, folder: String, displayName: String): String {
    val permission = ContextCompat.checkSelfPermission(
      reactApplicationContext,
      Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
    if (permission != PackageManager.PERMISSION_GRANTED) {
      throw IllegalStateException("Storage permission is required to export transcripts on Android 9 or earlier")
    }

    val downloadRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    val directory = File(downloadRoot, folder)
    if (!directory.exists() && !directory.mkdirs()) {
      throw IllegalStateException("Unable to create the Downloads folder")
    }

    val destination = uniqueFile(directory, displayName)
    source.inputStream().use { input ->
      destination.outputStream().use { output -> input.copyTo(output) }
    }
    return destination.absolutePath
  }

  private fun localFile(path: String): File {
    return File(path.removePrefix("file://"))
  }

  // Sanitizes each path segment and drops empty, "." and ".." segments.
  private fun safeRelativeFolder(value: String): String {
    // Letters, digits, '.', '_', '-' and CJK ideographs are kept and everything else becomes '_';
    // for example "../My Notes/./a " becomes "My_Notes/a", and an input with nothing left falls
    // back to the default folder.
    val safe = value.split('/')
      .map { segment -> segment.trim().replace(Regex("[^a-zA-Z0-9._\\-\\u4e00-\\u9fff]"), "_") }
      .filter { segment -> segment.isNotEmpty() && segment != "." && segment != ".." }
      .joinToString("/")
    return safe.ifEmpty { "SnackRecord/transcripts" }
  }

  private fun safeDisplayName(value: String): String {
    // Replaces \ / : * ? " < > | with '_', so "a/b.txt" becomes "a_b.txt"; a blank name becomes
    // "transcript.txt".
    val safe = value.trim().replace(Regex("[\\\\/:*?\"<>|]"), "_")
    return safe.ifEmpty { "transcript.txt" }
  }

  // Appends " (2)", " (3)", ... before the extension until the name is free.
  private fun uniqueFile(directory: File, displayName: String): File {
    var file = File(directory, displayName)
    if (!file.exists()) return file

    // dotIndex > 0 makes a name like ".txt" count as having no extension, giving ".txt (2)";
    // "notes.txt" becomes "notes (2).txt", then "notes (3).txt".
    val dotIndex = displayName.lastIndexOf('.')
    val baseName = if (dotIndex > 0) displayName.substring(0, dotIndex) else displayName
    val extension = if (dotIndex > 0) displayName.substring(dotIndex) else ""
    var index = 2
    while (file.exists()) {
      file = File(directory, "$baseName ($index)$extension")
      index += 1
    }
    return file
  }

  private fun requestPlaybackCapture(request: PendingCapture) {
    // All three checks throw to the caller, which rejects its own promise; pendingCapture is set
    // before the launch so the result can find it, and it is reset if the launch throws so later
    // requests are not blocked.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      throw IllegalStateException("系统音频录制需要 Android 10 或更高版本")
    }
    if (pendingCapture != null) throw IllegalStateException("系统音频授权正在处理中")

    val activity = currentActivity
      ?: throw IllegalStateException("请返回 Snack 后再授权系统音频录制")
    val manager = activity.getSystemService(MediaProjectionManager::class.java)
    val intent = manager.createScreenCaptureIntent()
    pendingCapture = request

    try {
      activity.startActivityForResult(intent, PLAYBACK_CAPTURE_REQUEST)
    } catch (error: Exception) {
      pendingCapture = null
      throw error
    }
  }

  override fun onActivityResult(
    activity: Activity,
    requestCode: Int,
    resultCode: Int,
    data: Intent?
  ) {
    // Results for other request codes are ignored, and so is a result when pendingCapture was
    // already cleared, such as by onHostDestroy.
    if (requestCode != PLAYBACK_CAPTURE_REQUEST) return

    val capture = pendingCapture ?: return
    // Cleared before any further work so a new consent request can start even if this one fails
    // below.
    pendingCapture = null
    if (resultCode != Activity.RESULT_OK || data == null) {
      capture.promise.reject("E_CAPTURE_DENIED", "你已取消系统音频录制授权，当前仍使用麦克风")
      return
    }

    // The projection is created only inside prepare's callback on the main thread, after the
    // service for "system" is ready.
    SystemAudioForegroundService.prepare(reactApplicationContext, "system") {
      Handler(Looper.getMainLooper()).post {
        try {
          val manager = reactApplicationContext.getSystemService(MediaProjectionManager::class.java)
          val projection = manager.getMediaProjection(resultCode, data)
            ?: throw IllegalStateException("无法取得系统音频录制授权")

          // "start" begins a new system-audio recording at the stored path; "switch" attaches the
          // projection to the running session and then changes its source.
          if (capture.operation == "start") {
            audioCapture.start(capture.path ?: throw IllegalStateException("录音文件路径无效"), "system", projection, projectionCallback)
          } else {
            audioCapture.attachProjection(projection, projectionCallback)
            audioCapture.switchSource("system")
          }
          capture.promise.resolve(audioStatusMap())
        } catch (error: Exception) {
          // For a switch the service is left running because the earlier recording goes on; only a
          // failed start finishes the service.
          if (audioCapture.isActive()) audioCapture.releaseUnusedProjection()
          if (capture.operation == "start") {
            SystemAudioForegroundService.finish(reactApplicationContext)
          }
          capture.promise.reject("E_SYSTEM_AUDIO_CAPTURE", error.message, error)
        }
      }
    }
  }

  override fun onNewIntent(intent: Intent) {}
  override fun onHostPause() {}
  override fun onHostResume() {}

  /**
   * Rejects any open consent request, clears it, stops capture without throwing and finishes the
   * service.
   */
  override fun onHostDestroy() {
    pendingCapture?.promise?.reject("E_CAPTURE_INTERRUPTED", "系统音频授权已中断")
    pendingCapture = null
    audioCapture.stopQuietly()
    SystemAudioForegroundService.finish(reactApplicationContext)
  }

  /**
   * Booleans stay booleans, every Number becomes a double (1500L gives 1500.0) and any other value
   * is sent as its string.
   */
  private fun audioStatusMap(): WritableMap {
    val result = Arguments.createMap()
    audioCapture.status().forEach { (key, value) ->
      when (value) {
        is Boolean -> result.putBoolean(key, value)
        is Number -> result.putDouble(key, value.toDouble())
        else -> result.putString(key, value.toString())
      }
    }
    return result
  }

  companion object {
    /**
     * Request code that onActivityResult compares against to recognise the consent result.
     */
    private const val PLAYBACK_CAPTURE_REQUEST = 9416
  }
}
