/*
 * Records microphone audio, or system playback mixed with the microphone, into a 16 kHz mono
 * 16-bit WAV file that can be paused, resumed and switched between sources while it is open.
 * Public calls hold `lock` while they change the session state, and they start or stop the capture
 * through startCaptureLocked and stopCaptureLocked. Each start launches a daemon thread that reads
 * PCM and appends it through writePcm, which is guarded by `writeLock`. A generation counter tells
 * an old thread to stop writing. The 44-byte header is reserved at start and only filled in by
 * stop or stopQuietly, once the data length is known.
 */
package com.pelnoro.snack

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.os.Build
import android.os.SystemClock
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import java.io.File
import java.io.RandomAccessFile
import kotlin.concurrent.thread
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.sqrt

internal class AndroidAudioCaptureSession(private val context: Context) {
    companion object {
        private const val SAMPLE_RATE = 16_000
        private const val CHANNEL_COUNT = 1
        private const val BITS_PER_SAMPLE = 16
        /**
         * Size of a canonical PCM WAV header. A placeholder of this many zero bytes is written at
         * offset 0 and overwritten when the recording ends.
         */
        private const val WAV_HEADER_SIZE = 44L
    }

    /**
     * Guards the session state for every public call. The capture thread never takes it, so
     * stopCaptureLocked can join that thread while holding it without deadlocking.
     */
    private val lock = Any()
    /**
     * Serialises the file appends and byte counting done by the capture thread. It is kept apart
     * from `lock` so that writes do not wait on control calls.
     */
    private val writeLock = Any()
    private var output: RandomAccessFile? = null
    @Volatile private var dataBytes: Long = 0
    private var paused = false
    private var source = "microphone"
    private var audioRecords: List<AudioRecord> = emptyList()
    private var captureThread: Thread? = null
    @Volatile private var captureLoopActive = false
    /**
     * Raised on every start and stop. A capture thread keeps the value it was started with and
     * stops writing or reporting errors once the two differ.
     */
    @Volatile private var captureGeneration = 0L
    /**
     * Counts automatic restarts made by recoverCaptureLocked. It is capped at 2 and reset to 0 by
     * each successful write.
     */
    @Volatile private var captureRestartAttempts = 0
    @Volatile private var captureError: String? = null
    @Volatile private var audioLevelDb = -120.0
    @Volatile private var audioLevelMeasuredAt = 0L
    private var mediaProjection: MediaProjection? = null
    private var projectionCallback: MediaProjection.Callback? = null

    /**
     * True from start until stop or stopQuietly, including while paused.
     */
    fun isActive(): Boolean = synchronized(lock) { output != null }

    fun hasProjection(): Boolean = synchronized(lock) { mediaProjection != null }

    fun start(
        path: String,
        requestedSource: String,
        projection: MediaProjection? = null,
        callback: MediaProjection.Callback? = null
    ) = synchronized(lock) {
        // Only one recording per session. The requested source is validated and permission is
        // checked before any file is touched.
        check(output == null) { "已有一段录音正在进行" }
        require(requestedSource == "microphone" || requestedSource == "system") { "未知的录音来源" }
        ensureMicrophonePermission()
        if (requestedSource == "system") {
            check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && projection != null) {
                "当前 Android 系统不支持系统音频录制"
            }
        }
        val file = File(path.removePrefix("file://"))
        file.parentFile?.mkdirs()
        val writer = RandomAccessFile(file, "rw")
        // Truncates any existing file so that no leftover bytes from an earlier recording follow
        // the new data.
        writer.setLength(0)
        writer.write(ByteArray(WAV_HEADER_SIZE.toInt()))
        output = writer
        dataBytes = 0
        paused = false
        source = requestedSource
        captureError = null
        captureRestartAttempts = 0
        if (projection != null) {
            attachProjectionLocked(projection, callback)
        }
        // If the capture cannot start, the half-created file is closed and deleted and the
        // projection is released, so the session returns to idle.
        try {
            startCaptureLocked()
        } catch (error: Exception) {
            writer.close()
            output = null
            file.delete()
            releaseProjectionLocked()
            throw error
        }
    }

    fun attachProjection(projection: MediaProjection, callback: MediaProjection.Callback) = synchronized(lock) {
        attachProjectionLocked(projection, callback)
    }

    fun switchSource(requestedSource: String) {
        synchronized(lock) {
            check(output != null) { "当前录音已经结束" }
            require(requestedSource == "microphone" || requestedSource == "system") { "未知的录音来源" }
            // Switching to the current source is a no-op and does not interrupt the capture.
            if (requestedSource == source) return
            if (requestedSource == "system") {
                check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && mediaProjection != null) {
                    "需要先获得系统音频录制授权"
                }
            }
            val previousSource = source
            stopCaptureLocked()
            source = requestedSource
            // While paused only the source changes. The new source is picked up by the next
            // resume.
            if (!paused) {
                try {
                    startCaptureLocked()
                } catch (error: Exception) {
                    source = previousSource
                    runCatching { startCaptureLocked() }
                    throw error
                }
            }
        }
    }

    fun pause() = synchronized(lock) {
        check(output != null) { "当前录音已经结束" }
        if (!paused) {
            paused = true
            stopCaptureLocked()
        }
    }

    fun resume() {
        synchronized(lock) {
            check(output != null) { "当前录音已经结束" }
            // Returns early only when the capture is already running. A paused session, or a
            // running one whose loop has died, is restarted, which also clears the retry budget.
            if (!paused && captureLoopActive) return
            paused = false
            captureRestartAttempts = 0
            stopCaptureLocked()
            startCaptureLocked()
        }
    }

    fun stop() = synchronized(lock) {
        val writer = output ?: error("当前录音已经结束")
        stopCaptureLocked()
        // Seeks back to offset 0 to fill in the placeholder header with the final byte count, then
        // closes the file.
        writeWaveHeader(writer, dataBytes)
        writer.close()
        output = null
        releaseProjectionLocked()
    }

    fun releaseUnusedProjection() = synchronized(lock) {
        if (source != "system") releaseProjectionLocked()
    }

    /**
     * Same teardown as stop, but each step swallows its own failure and an inactive session is
     * ignored, so it can run during cleanup without throwing.
     */
    fun stopQuietly() {
        synchronized(lock) {
            val writer = output ?: return
            runCatching { stopCaptureLocked() }
            runCatching { writeWaveHeader(writer, dataBytes) }
            runCatching { writer.close() }
            output = null
            releaseProjectionLocked()
        }
    }

    /**
     * The projection is dropped without being stopped or unregistered. An active system recording
     * falls back to the microphone, and a failed restart is left for status to detect.
     */
    fun onProjectionRevoked() = synchronized(lock) {
        mediaProjection = null
        projectionCallback = null
        if (output != null && source == "system") {
            runCatching { stopCaptureLocked() }
            source = "microphone"
            if (!paused) runCatching { startCaptureLocked() }
        }
    }

    fun status(): Map<String, Any> = synchronized(lock) {
        // Polling status is what drives automatic recovery of a capture loop that has died.
        recoverCaptureLocked()
        val healthy = output == null || paused || captureLoopActive
        mapOf(
            "active" to (output != null),
            "paused" to paused,
            "audioLevelDb" to if (output != null && !paused && captureLoopActive && SystemClock.elapsedRealtime() - audioLevelMeasuredAt < 750) {
                audioLevelDb
            } else {
                -120.0
            },
            "captureHealthy" to healthy,
            "captureError" to (captureError ?: ""),
            "source" to source,
            "durationMs" to dataBytes * 1000 / (SAMPLE_RATE * CHANNEL_COUNT * BITS_PER_SAMPLE / 8)
        )
    }

    private fun startCaptureLocked() {
        // Clearing the timestamp keeps a level from before the restart from being reported.
        audioLevelMeasuredAt = 0L
        // Precondition: the previous recorders must already have been released by
        // stopCaptureLocked.
        check(audioRecords.isEmpty()) { "录音设备仍在使用中" }
        val minimumBuffer = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        check(minimumBuffer > 0) { "当前设备不支持所需的录音格式" }
        // At least twice the device minimum and at least one second of audio. For example, a
        // minimum of 1280 gives max(2560, 32000) = 32000 bytes.
        val bufferSize = max(minimumBuffer * 2, SAMPLE_RATE * 2)
        val recorders = if (source == "system") {
            check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { "系统音频录制需要 Android 10 或更高版本" }
            val projection = mediaProjection ?: error("系统音频授权已失效")
            // The playback recorder comes first and the microphone second. The capture thread
            // relies on this order through recorders[0] and recorders[1].
            listOf(
                createPlaybackRecorder(projection, bufferSize),
                createMicrophoneRecorder(bufferSize)
            )
        } else {
            listOf(createMicrophoneRecorder(bufferSize))
        }
        try {
            recorders.forEach { check(it.state == AudioRecord.STATE_INITIALIZED) { "无法初始化${if (source == "system") "系统音频与麦克风" else "麦克风"}录制" } }
            recorders.forEach {
                it.startRecording()
                check(it.recordingState == AudioRecord.RECORDSTATE_RECORDING) { "无法开始${if (source == "system") "系统音频与麦克风" else "麦克风"}录制" }
            }
        } catch (error: Exception) {
            recorders.forEach {
                runCatching { it.stop() }
                it.release()
            }
            throw error
        }
        audioRecords = recorders
        val generation = captureGeneration + 1L
        captureGeneration = generation
        captureLoopActive = true
        captureError = null
        captureThread = thread(name = "SnackAudioCapture", isDaemon = true) {
            try {
                if (source == "system") {
                    captureMixedAudio(recorders[0], recorders[1], bufferSize, generation)
                } else {
                    captureMicrophoneAudio(recorders[0], bufferSize, generation)
                }
            } catch (error: Exception) {
                // A thread that has already been superseded exits silently, so its error cannot
                // overwrite the state of a newer capture.
                if (captureGeneration == generation) {
                    captureError = error.message ?: "录音设备读取失败"
                }
            } finally {
                if (captureGeneration == generation) captureLoopActive = false
            }
        }
    }

    private fun recoverCaptureLocked() {
        // Restarts only an open, unpaused session whose loop has stopped, and at most twice until
        // a write succeeds again. A Throwable is recorded rather than thrown.
        if (output == null || paused || captureLoopActive || captureRestartAttempts >= 2) return
        captureRestartAttempts += 1
        try {
            stopCaptureLocked()
            startCaptureLocked()
        } catch (error: Throwable) {
            captureError = error.message ?: "录音设备恢复失败"
        }
    }

    private fun stopCaptureLocked() {
        val recorders = audioRecords
        if (recorders.isEmpty()) return
        // Stopping the recorders first releases threads blocked in read. The join then waits up to
        // 1.5 s before the recorders are released.
        captureLoopActive = false
        captureGeneration += 1L
        recorders.forEach { runCatching { it.stop() } }
        captureThread?.join(1500)
        captureThread = null
        recorders.forEach { it.release() }
        audioRecords = emptyList()
    }

    private fun captureMicrophoneAudio(recorder: AudioRecord, bufferSize: Int, generation: Long) {
        // Reads at most 16000 / 5 * 2 = 6400 bytes, which is 200 ms of audio at 2 bytes per
        // sample.
        val buffer = ByteArray(minOf(bufferSize, SAMPLE_RATE / 5 * 2))
        while (captureGeneration == generation) {
            val read = recorder.read(buffer, 0, buffer.size, AudioRecord.READ_BLOCKING)
            if (read > 0 && captureGeneration == generation) writePcm(buffer, read)
            else if (read < 0 && captureGeneration == generation) error("麦克风读取失败 ($read)")
        }
    }

    private fun captureMixedAudio(playbackRecorder: AudioRecord, microphoneRecorder: AudioRecord, bufferSize: Int, generation: Long) {
        // Chunks are counted in samples: min(max(1, 32000 / 2), 1600) = 1600 samples, which is 100
        // ms, and this fills a 3200-byte output buffer.
        val sampleChunkSize = minOf(max(1, bufferSize / 2), SAMPLE_RATE / 10)
        val playback = ShortArray(sampleChunkSize)
        val microphone = ShortArray(sampleChunkSize)
        val mixedBuffer = ByteArray(sampleChunkSize * 2)
        while (captureGeneration == generation) {
            val microphoneRead = microphoneRecorder.read(microphone, 0, sampleChunkSize, AudioRecord.READ_BLOCKING)
            if (microphoneRead < 0 && captureGeneration == generation) error("麦克风读取失败 ($microphoneRead)")
            // A zero read skips the chunk. A negative read throws only if this generation is still
            // current.
            if (microphoneRead <= 0) continue
            // Playback is read without blocking so the microphone paces the loop
            val playbackRead = playbackRecorder.read(
                playback,
                0,
                minOf(microphoneRead, sampleChunkSize),
                AudioRecord.READ_NON_BLOCKING
            ).coerceAtLeast(0)
            for (index in 0 until microphoneRead) {
                val microphoneSample = microphone[index].toInt()
                // Missing playback samples count as silence, so output length always follows the
                // microphone read.
                val playbackSample = if (index < playbackRead) playback[index].toInt() else 0
                // Sums are clamped to the 16-bit range. For example, 30000 + 10000 is written as
                // 32767.
                val mixedSample = (microphoneSample + playbackSample).coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                // Stored little-endian. For example, -2 becomes the bytes FE FF.
                mixedBuffer[index * 2] = (mixedSample and 0xFF).toByte()
                mixedBuffer[index * 2 + 1] = ((mixedSample shr 8) and 0xFF).toByte()
            }
            if (captureGeneration == generation) writePcm(mixedBuffer, microphoneRead * 2)
        }
    }

    private fun writePcm(buffer: ByteArray, bytes: Int) = synchronized(writeLock) {
        output?.write(buffer, 0, bytes)
        updateAudioLevel(buffer, bytes)
        dataBytes += bytes
        // Any successful write proves the loop is healthy, so the restart budget and the error are
        // reset.
        captureRestartAttempts = 0
        captureError = null
    }

    private fun updateAudioLevel(buffer: ByteArray, bytes: Int) {
        val samples = bytes / 2
        if (samples == 0) return
        var sumSquares = 0.0
        for (index in 0 until samples) {
            val low = buffer[index * 2].toInt() and 0xFF
            // Sign-extends the high byte through Short so that the bytes FE FF rebuild -2.
            val high = (buffer[index * 2 + 1].toInt() shl 8).toShort().toInt()
            val value = (high or low) / 32768.0
            sumSquares += value * value
        }
        val rms = sqrt(sumSquares / samples)
        // RMS is converted to dBFS. For example, an RMS of 0.1 gives -20 dB, and anything at or
        // below 1e-6 is reported as -120 dB.
        audioLevelDb = if (rms > 0.000001) 20 * log10(rms) else -120.0
        audioLevelMeasuredAt = SystemClock.elapsedRealtime()
    }

    private fun createMicrophoneRecorder(bufferSize: Int): AudioRecord =
        AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            bufferSize
        )

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun createPlaybackRecorder(projection: MediaProjection, bufferSize: Int): AudioRecord {
        // Only playback tagged with the media, game or unknown usage is captured.
        val configuration = AudioPlaybackCaptureConfiguration.Builder(projection)
            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
            .addMatchingUsage(AudioAttributes.USAGE_GAME)
            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
            .build()
        val format = AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(SAMPLE_RATE)
            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
            .build()
        return AudioRecord.Builder()
            .setAudioFormat(format)
            .setBufferSizeInBytes(bufferSize)
            .setAudioPlaybackCaptureConfig(configuration)
            .build()
    }

    private fun attachProjectionLocked(projection: MediaProjection, projectionCallback: MediaProjection.Callback?) {
        // Any previous projection is released first, so at most one projection and callback are
        // held at a time.
        releaseProjectionLocked()
        mediaProjection = projection
        this.projectionCallback = projectionCallback
        projectionCallback?.let { projection.registerCallback(it, null) }
    }

    private fun releaseProjectionLocked() {
        val projection = mediaProjection
        val callback = projectionCallback
        mediaProjection = null
        projectionCallback = null
        if (projection != null && callback != null) {
            // Unregistering and stopping are each attempted independently, and their failures are
            // ignored.
            runCatching { projection.unregisterCallback(callback) }
        }
        runCatching { projection?.stop() }
    }

    private fun ensureMicrophonePermission() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            error("没有获得麦克风权限")
        }
    }

    private fun writeWaveHeader(file: RandomAccessFile, pcmBytes: Long) {
        file.seek(0)
        file.writeBytes("RIFF")
        // The RIFF chunk size is the data size plus 36 bytes of header after this field. Both
        // sizes are clamped to Int.MAX_VALUE because the fields are 32-bit.
        writeIntLE(file, (36 + pcmBytes).coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
        file.writeBytes("WAVE")
        file.writeBytes("fmt ")
        writeIntLE(file, 16)
        // Format code 1 (PCM). It is followed by byte rate 16000 * 1 * 16 / 8 = 32000 and block
        // align 2.
        writeShortLE(file, 1)
        writeShortLE(file, CHANNEL_COUNT)
        writeIntLE(file, SAMPLE_RATE)
        writeIntLE(file, SAMPLE_RATE * CHANNEL_COUNT * BITS_PER_SAMPLE / 8)
        writeShortLE(file, CHANNEL_COUNT * BITS_PER_SAMPLE / 8)
        writeShortLE(file, BITS_PER_SAMPLE)
        file.writeBytes("data")
        writeIntLE(file, pcmBytes.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
    }

    private fun writeIntLE(file: RandomAccessFile, value: Int) {
        // Writes four bytes, least significant first. For example, 16000 (0x3E80) becomes 80 3E 00
        // 00.
        file.write(value and 0xFF)
        file.write((value shr 8) and 0xFF)
        file.write((value shr 16) and 0xFF)
        file.write((value shr 24) and 0xFF)
    }

    private fun writeShortLE(file: RandomAccessFile, value: Int) {
        file.write(value and 0xFF)
        file.write((value shr 8) and 0xFF)
    }
}
