/*
 * Drives AndroidSystemModule's audio recording in Robolectric with scripted input. PacedSource
 * supplies a constant sample at real-time pace, with microphone or playback chosen by each
 * record's audio source, and CaptureHost's shadows grant the projection and playback capture.
 * runService plays Android's part in starting SystemAudioForegroundService. Tests then check
 * status, error codes and the WAV written at stop, whose samples show which sources were recorded:
 * the microphone value alone, or microphone plus playback when system audio is mixed.
 */
package com.pelnoro.snack

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.MediaRecorder
import android.media.projection.MediaProjectionManager
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord

/** Audio as a device gives it: [value] in every sample, at 16 kHz real time when blocking. */
private class PacedSource(private val value: Short) : ShadowAudioRecord.AudioRecordSource {
  /**
   * Byte reads go through the short read so that both share the pacing. size/2 samples are written
   * little-endian, and an odd last byte is left out.
   */
  override fun readInByteArray(data: ByteArray, offset: Int, size: Int, isBlocking: Boolean): Int {
    val samples = readInShortArray(ShortArray(size / 2), 0, size / 2, isBlocking)
    ByteBuffer.wrap(data, offset, samples * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(ShortArray(samples) { value })
    return samples * 2
  }

  override fun readInShortArray(data: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
    // For example, 1600 samples sleep 100 ms, as at 16 kHz.
    if (isBlocking) Thread.sleep(size * 1000L / 16_000)
    data.fill(value, offset, offset + size)
    return size
  }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CaptureHost.Projections::class, CaptureHost.AudioPolicies::class])
class AudioRecordingTest {
  /**
   * RECORD_AUDIO is granted before the module is asked to record.
   */
  private val host = Host().also { shadowOf(it.app).grantPermissions(Manifest.permission.RECORD_AUDIO) }
  private val system = host.module<AndroidSystemModule>("AndroidSystem")
  private val path = File(host.app.cacheDir, "recordings/a.wav").path

  /**
   * The VOICE_RECOGNITION record is the microphone; any other record gets the playback value.
   */
  private fun sources(microphone: Short, playback: Short = 0) = ShadowAudioRecord.setSourceProvider { record ->
    PacedSource(if (record.audioSource == MediaRecorder.AudioSource.VOICE_RECOGNITION) microphone else playback)
  }

  @After fun release() {
    host.context.onHostDestroy()
    // The static source provider is cleared so it cannot carry into the next test.
    ShadowAudioRecord.clearSource()
  }

  private fun call(block: (Answer) -> Unit) = Answer().also(block).await()

  /** Android's part: runs the foreground service that the module asked to start. */
  private fun runService() {
    Robolectric.buildService(SystemAudioForegroundService::class.java, shadowOf(host.app).nextStartedService)
      .create().startCommand(0, 1)
  }

  private fun consent(): Int = shadowOf(host.activity).nextStartedActivityForResult.requestCode

  /**
   * Starts the call and answers the consent request it raised with resultCode. The service runs
   * only after an accepted consent, and then the promise is awaited.
   */
  private fun answerConsent(block: (Answer) -> Unit, resultCode: Int = Activity.RESULT_OK): Answer {
    val answer = Answer().also(block)
    host.context.onActivityResult(host.activity, consent(), resultCode, Intent())
    if (resultCode == Activity.RESULT_OK) runService()
    return answer.await()
  }

  private fun status() = call { system.getAudioRecordingStatus(it) }.map

  /** The WAV's samples, after checking its header against 16 kHz mono 16-bit and its length. */
  private fun samples(): ShortArray {
    // The WAV header is 44 bytes: the RIFF size is at 4, channels at 22, sample rate at 24, bits
    // per sample at 34 and data size at 40.
    val wav = ByteBuffer.wrap(File(path).readBytes()).order(ByteOrder.LITTLE_ENDIAN)
    val data = wav.capacity() - 44
    assertEquals("RIFF", String(wav.array(), 0, 4))
    assertEquals(36 + data, wav.getInt(4))
    assertEquals(1, wav.getShort(22).toInt())
    assertEquals(16_000, wav.getInt(24))
    assertEquals(16, wav.getShort(34).toInt())
    assertEquals(data, wav.getInt(40))
    assertTrue(data > 0)
    return ShortArray(data / 2).also { wav.position(44); wav.asShortBuffer().get(it) }
  }

  @Test
  fun microphoneRecordingPausesResumesAndStopsIntoAWav() {
    sources(microphone = 3277)
    val started = Answer().also { system.startAudioRecording(path, "microphone", it) }
    runService()
    assertEquals("microphone", started.await().map.getString("source"))
    Thread.sleep(600)
    val recording = status()
    // 3277 is about a tenth of the 32767 full scale, and 20 times log10 of 0.1 gives -20 dB.
    assertEquals(-20.0, recording.getDouble("audioLevelDb"), 0.1)
    assertTrue(recording.getDouble("durationMs") in 200.0..1_000.0)

    val paused = call { system.pauseAudioRecording(it) }.map.getDouble("durationMs")
    Thread.sleep(300)
    // While paused, the duration holds still and the level reads -120 dB.
    assertEquals(paused, status().getDouble("durationMs"), 0.0)
    assertEquals(-120.0, status().getDouble("audioLevelDb"), 0.0)
    call { system.resumeAudioRecording(it) }
    Thread.sleep(500)
    assertTrue(status().getDouble("durationMs") >= paused + 200)

    call { system.stopAudioRecording(it) }
    // Every sample is the microphone value, and the stopped service shows that the foreground
    // service ends with the recording.
    assertTrue(samples().all { it == 3277.toShort() })
    assertEquals(SystemAudioForegroundService::class.java.name, shadowOf(host.app).nextStoppedService.component!!.className)
  }

  @Test
  fun systemAudioIsMixedAfterConsentAndSwitchesWithTheMicrophone() {
    sources(microphone = 1000, playback = 2000)
    val started = answerConsent({ system.startAudioRecording(path, "system", it) })
    assertEquals("system", started.map.getString("source"))
    Thread.sleep(300)
    assertEquals("microphone", call { system.switchAudioSource("microphone", it) }.map.getString("source"))
    Thread.sleep(300)
    assertEquals("system", answerConsent({ system.switchAudioSource("system", it) }).map.getString("source"))
    Thread.sleep(300)
    call { system.stopAudioRecording(it) }
    val written = samples().toSet()
    // Mixed segments sum 1000 and 2000 to 3000, and the microphone-only stretch adds 1000, so the
    // file holds exactly those two values.
    assertEquals(setOf<Short>(3000, 1000), written)
  }

  @Test
  fun sessionRecordsSystemAudioFromAProjectionGivenWithoutACallback() {
    sources(microphone = 1000, playback = 2000)
    // A projection obtained directly, without the consent flow, is given to the session; after
    // stop the session keeps no projection.
    val projection = host.app.getSystemService(MediaProjectionManager::class.java).getMediaProjection(Activity.RESULT_OK, Intent())
    val session = AndroidAudioCaptureSession(host.app)
    session.start(path, "system", projection)
    Thread.sleep(300)
    session.stop()
    assertEquals(setOf<Short>(3000), samples().toSet())
    assertFalse(session.hasProjection())
  }

  @Test
  fun consentRefusedPendingOrInterruptedRejects() {
    assertEquals("E_CAPTURE_DENIED", answerConsent({ system.startAudioRecording(path, "system", it) }, Activity.RESULT_CANCELED).code)

    val pending = Answer().also { system.startAudioRecording(path, "system", it) }
    // A second start while one waits for consent is refused, and destroying the host rejects the
    // waiting one.
    assertEquals("E_START_AUDIO_CAPTURE", call { system.startAudioRecording(path, "system", it) }.code)
    host.context.onHostDestroy()
    assertEquals("E_CAPTURE_INTERRUPTED", pending.await().code)
  }

  @Test
  fun sessionRulesRefuseWhatCannotBeDone() {
    assertEquals("E_STOP_AUDIO_CAPTURE", call { system.stopAudioRecording(it) }.code)
    // 30000 plus 10000 exceeds 32767, so the mixed samples must clamp at Short.MAX_VALUE rather
    // than wrap.
    sources(microphone = 30_000, playback = 10_000)
    answerConsent({ system.startAudioRecording(path, "system", it) })
    assertEquals("E_SWITCH_AUDIO_CAPTURE", call { system.switchAudioSource("radio", it) }.code)
    // A start during a recording is refused, even after its service start runs.
    val second = Answer().also { system.startAudioRecording(path, "microphone", it) }
    runService()
    assertEquals("E_START_AUDIO_CAPTURE", second.await().code)
    Thread.sleep(200)
    call { system.stopAudioRecording(it) }
    assertTrue(samples().all { it == Short.MAX_VALUE })
  }
}
