/*
 * Checks a local video from React Native and resolves a map holding its metadata, its byte size
 * and a file URI. metadata() decides whether the streams can be sent as they are. A local .mp4
 * whose moov box comes before mdat is returned unchanged. Any other input is exported by a Media3
 * Transformer into a cache file, which must itself pass metadata() and the size limit. Every
 * failure path deletes that cache file and rejects the promise.
 */
package com.pelnoro.snack

import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.FrameDropEffect
import androidx.media3.effect.LanczosResample
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.InAppMp4Muxer
import androidx.media3.transformer.Transformer
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import java.io.DataInputStream
import java.io.File
import java.util.UUID

class SnackChatVideo(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  /**
   * The Transformer is built and started on the main looper through this handler, while the file
   * probing runs on plain worker threads.
   */
  private val main = Handler(Looper.getMainLooper())

  override fun getName() = "SnackChatVideo"

  @ReactMethod
  fun prepare(raw: String, maxVideoBytes: Double, promise: Promise) {
    val uri = Uri.parse(raw)
    // Only local schemes are accepted, and any other scheme rejects at once without starting a
    // thread.
    if (uri.scheme !in listOf("file", "content")) return promise.reject("VIDEO_INPUT", "Expected local video")
    // Each call gets its own random cache name, so calls that run at the same time never share an
    // output file.
    val output = File(context.cacheDir, "snack-video-${UUID.randomUUID()}.mp4")
    Thread {
      try {
        val input = metadata(uri)
        // A compatible local MP4 with the moov box up front is sent as is
        if (input != null && uri.scheme == "file" && uri.path?.endsWith(".mp4", true) == true && fastStart(uri)) {
          // The original file is passed to result() as is, with no copy. If it exceeds
          // maxVideoBytes, require throws and the outer catch rejects with VIDEO_INPUT.
          promise.resolve(result(File(requireNotNull(uri.path)), input, maxVideoBytes.toLong()))
          return@Thread
        }
        main.post {
          try {
            val item = EditedMediaItem.Builder(MediaItem.fromUri(uri)).apply {
              // Effects are added only when metadata() rejected the input. Those inputs are scaled
              // to fit 720x720 and capped at 30 fps, so 1920x1080 becomes 720x405. Compatible
              // inputs that are not fast-start are only re-muxed.
              if (input == null) setEffects(Effects(listOf(), listOf(LanczosResample.scaleToFit(720, 720), FrameDropEffect.createDefaultFrameDropEffect(30f))))
            }.build()
            val edit = Composition.Builder(EditedMediaItemSequence.Builder(item).build()).setHdrMode(Composition.HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_OPEN_GL).build()
            val transformer = Transformer.Builder(context).setVideoMimeType(MimeTypes.VIDEO_H264).setAudioMimeType(MimeTypes.AUDIO_AAC).setMuxerFactory(InAppMp4Muxer.Factory()).addListener(object : Transformer.Listener {
              override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                Thread {
                  // The output is probed on a new thread. requireNotNull makes an export that
                  // fails the compatibility checks reject with VIDEO_OUTPUT.
                  try { promise.resolve(result(output, requireNotNull(metadata(Uri.fromFile(output))), maxVideoBytes.toLong())) }
                  catch (e: Exception) { output.delete(); promise.reject("VIDEO_OUTPUT", e) }
                }.start()
              }
              override fun onError(composition: Composition, exportResult: ExportResult, e: ExportException) { output.delete(); promise.reject("VIDEO_EXPORT", e) }
            }).build()
            transformer.start(edit, output.absolutePath)
          } catch (e: Exception) { output.delete(); promise.reject("VIDEO_EXPORT", e) }
        }
      } catch (e: Exception) { output.delete(); promise.reject("VIDEO_INPUT", e) }
    }.start()
  }

  private fun result(file: File, video: WritableMap, maxBytes: Long): WritableMap {
    // The length must be between 1 and maxBytes, where maxBytes is the JavaScript number truncated
    // by toLong.
    require(file.length() in 1..maxBytes)
    return Arguments.createMap().apply {
      putMap("video", video)
      putDouble("size", file.length().toDouble())
      putString("uri", Uri.fromFile(file).toString())
    }
  }

  /**
   * Walks at most 64 top-level MP4 boxes and returns true only when moov appears before mdat. A
   * stream that ends early makes readInt throw EOFException, which goes to the caller.
   */
  private fun fastStart(uri: Uri): Boolean {
    val input = context.contentResolver.openInputStream(uri) ?: return false
    input.use {
      val data = DataInputStream(it)
      repeat(64) {
        val size = data.readInt()
        val type = data.readInt()
        // Sizes below 8 also cover the 64-bit form (1) and the box that runs to end of file (0),
        // so neither is parsed.
        if (size < 8) return false
        // "moov" box
        if (type == 0x6D6F6F76) return true
        // "mdat" box
        if (type == 0x6D646174) return false
        if (data.skipBytes(size - 8) != size - 8) return false
      }
    }
    return false
  }

  // Returns null when the video has to be transcoded
  private fun metadata(uri: Uri): WritableMap? {
    val extractor = MediaExtractor()
    return try {
      extractor.setDataSource(context, uri, null)
      val formats = (0 until extractor.trackCount).map(extractor::getTrackFormat)
      // The file needs exactly one H.264 track.
      val video = formats.filter { it.getString(MediaFormat.KEY_MIME) == MimeTypes.VIDEO_H264 }.singleOrNull() ?: return null
      // At most one other track is allowed. It must be AAC with no more than two channels, and the
      // top five bits of its first config byte must equal 2 (AAC-LC).
      if (formats.count { it !== video } > 1 || formats.any { it !== video && (it.getString(MediaFormat.KEY_MIME) != MimeTypes.AUDIO_AAC || it.getInteger(MediaFormat.KEY_CHANNEL_COUNT) > 2 || ((it.getByteBuffer("csd-0")?.get(0)?.toInt() ?: 0) and 0xF8) != 16) }) return null
      // Byte 4 must be an SPS NAL header (type 7) after a 4-byte start code. Byte 5 is then
      // profile_idc, which must be Baseline, Main or High.
      val profile = video.getByteBuffer("csd-0")?.takeIf { it.remaining() >= 8 && (it.get(4).toInt() and 0x1F) == 7 }?.get(5)?.toInt() ?: return null
      // A missing frame rate becomes 0, which fails the 1..30 range check below.
      val rate = if (video.containsKey(MediaFormat.KEY_FRAME_RATE)) video.getInteger(MediaFormat.KEY_FRAME_RATE) else 0
      if (profile !in listOf(66, 77, 100) || rate !in 1..30 || video.containsKey("color-transfer") && video.getInteger("color-transfer") !in listOf(0, 3)) return null
      val width = video.getInteger(MediaFormat.KEY_WIDTH)
      val height = video.getInteger(MediaFormat.KEY_HEIGHT)
      // The duration is converted from microseconds to milliseconds, so anything under 1 ms forces
      // a transcode.
      val duration = video.getLong(MediaFormat.KEY_DURATION) / 1000
      if (minOf(width, height) !in 1..1080 || maxOf(width, height) > 1920 || duration < 1) return null
      // At 90 or 270 degrees the reported size is swapped, so a stored 1920x1080 track is reported
      // as 1080x1920.
      val rotation = video.containsKey("rotation-degrees") && video.getInteger("rotation-degrees") % 180 != 0
      Arguments.createMap().apply {
        putInt("version", 1)
        putInt("width", if (rotation) height else width)
        putInt("height", if (rotation) width else height)
        putDouble("durationMs", duration.toDouble())
      }
    } finally { extractor.release() }
  }
}
