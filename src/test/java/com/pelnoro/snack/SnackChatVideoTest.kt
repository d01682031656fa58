/*
 * Tests SnackChatVideo.prepare against a local MP4 whose tracks are registered with Robolectric's
 * ShadowMediaExtractor, since the file itself holds only empty boxes. An accepted file resolves
 * with its own URI, its byte size and video metadata read from the extractor. Remote URIs and
 * files above maxBytes reject with VIDEO_INPUT.
 */
package com.pelnoro.snack

import android.media.MediaFormat
import android.net.Uri
import java.io.DataOutputStream
import java.io.File
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class SnackChatVideoTest {
  private val host = Host()
  private val video = host.module<SnackChatVideo>("SnackChatVideo")

  /** A fast-start MP4 (ftyp, moov, then mdat) whose H.264 and AAC tracks the extractor reports. */
  private val file = File(host.app.cacheDir, "clip.mp4").apply {
    // Each box is a 4-byte size, a 4-byte type, then size - 8 zero bytes, so the file is 16 + 8 +
    // 12 = 36 bytes, the size asserted later.
    DataOutputStream(outputStream()).use { out ->
      for ((type, size) in listOf(0x66747970 to 16, 0x6D6F6F76 to 8, 0x6D646174 to 12)) {
        out.writeInt(size)
        out.writeInt(type)
        out.write(ByteArray(size - 8))
      }
    }
    // Tracks are registered against a data source built from the file's URI, so prepare has to
    // open that same file URI to see them.
    val source = DataSource.toDataSource(host.app, Uri.fromFile(this), null)
    ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 1280, 720).apply {
      setInteger(MediaFormat.KEY_FRAME_RATE, 30)
      // 5,000,000 microseconds come back as durationMs 5000.
      setLong(MediaFormat.KEY_DURATION, 5_000_000L)
      // The 90-degree rotation is why the 1280x720 format is reported as width 720 and height
      // 1280.
      setInteger("rotation-degrees", 90)
      setByteBuffer("csd-0", ByteBuffer.wrap(byteArrayOf(0, 0, 0, 1, 0x67, 100, 0, 31)))
    }, ByteArray(0))
    ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/mp4a-latm", 44_100, 2).apply {
      setByteBuffer("csd-0", ByteBuffer.wrap(byteArrayOf(0x12, 0x10)))
    }, ByteArray(0))
  }

  /**
   * maxBytes is a Double, so the test passes 1000.0 and 35.0 the way JavaScript numbers arrive.
   */
  private fun prepare(uri: String, maxBytes: Double) = Answer().also { video.prepare(uri, maxBytes, it) }.await()

  @Test
  fun fastStartMp4IsReturnedAsItIs() {
    val answer = prepare(Uri.fromFile(file).toString(), 1_000.0)
    assertEquals(Uri.fromFile(file).toString(), answer.map.getString("uri"))
    assertEquals(36.0, answer.map.getDouble("size"), 0.0)
    val metadata = answer.map.getMap("video")!!
    assertEquals(720, metadata.getInt("width"))
    assertEquals(1280, metadata.getInt("height"))
    assertEquals(5_000.0, metadata.getDouble("durationMs"), 0.0)
  }

  @Test
  fun remoteInputsAndOversizedFilesReject() {
    assertEquals("VIDEO_INPUT", prepare("https://cdn.example/clip.mp4", 1_000.0).code)
    // 35 bytes is one below the file's 36, which is enough to reject.
    assertEquals("VIDEO_INPUT", prepare(Uri.fromFile(file).toString(), 35.0).code)
  }
}
