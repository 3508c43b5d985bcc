package com.taltavex.feature.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Records one voice note from the microphone as AAC LC in an ADTS stream (VoiceNoteProfile:
 * 16 kHz mono, 32 kbit/s) on a background thread. After a successful start(), onResult gets
 * exactly one Result on the main thread: Recorded once stop() is called or the duration or size
 * limit is reached, Cancelled when close() came first, Failed when the microphone or the encoder
 * fails or nothing was recorded. A recorder records once; close() releases it in any state.
 */
class AndroidVoiceRecorder(
    private val context: Context,
    private val onResult: (Result) -> Unit,
) : AutoCloseable {
    sealed interface Result {
        /** The whole ADTS stream. The receiver owns the array and wipes it when done. */
        class Recorded(val encoded: ByteArray) : Result

        data object Failed : Result

        data object Cancelled : Result
    }

    private val started = AtomicBoolean(false)
    @Volatile private var stopRequested = false
    @Volatile private var closed = false

    /**
     * Opens the microphone and the encoder and starts recording. False, with nothing delivered,
     * when the recorder was used before, is closed, lacks the RECORD_AUDIO permission or cannot
     * open the microphone or the encoder.
     */
    fun start(): Boolean {
        if (closed || !started.compareAndSet(false, true)) return false
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return false
        }
        var record: AudioRecord? = null
        var encoder: MediaCodec? = null
        try {
            val minimum = AudioRecord.getMinBufferSize(
                VoiceNoteProfile.SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
            if (minimum <= 0) return false
            val bufferBytes = maxOf(minimum, 4_096)
            record = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                VoiceNoteProfile.SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferBytes,
            )
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                record.release()
                return false
            }
            val format = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC,
                VoiceNoteProfile.SAMPLE_RATE,
                VoiceNoteProfile.CHANNELS,
            ).apply {
                setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                setInteger(MediaFormat.KEY_BIT_RATE, VoiceNoteProfile.BIT_RATE)
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferBytes)
            }
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            encoder.start()
            record.startRecording()
            if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                throw IllegalStateException("VOICE_RECORDER_NOT_RECORDING")
            }
            val ownedRecord = record
            val ownedEncoder = encoder
            Thread({ run(ownedRecord, ownedEncoder, bufferBytes) }, "raven-voice-recorder").start()
            return true
        } catch (_: Exception) {
            runCatching { encoder?.release() }
            runCatching { record?.release() }
            return false
        }
    }

    /** Ends the recording; the result follows once the encoder has drained. */
    fun stop() {
        stopRequested = true
    }

    /** Ends the recording without a recording result: a running capture reports Cancelled. */
    override fun close() {
        closed = true
        stopRequested = true
    }

    private fun run(record: AudioRecord, encoder: MediaCodec, bufferBytes: Int) {
        val buffer = VoiceNoteBuffer()
        var result: Result = Result.Failed
        try {
            val pcm = ByteArray(bufferBytes)
            val info = MediaCodec.BufferInfo()
            val began = SystemClock.elapsedRealtime()
            var inputEnded = false
            var outputEnded = false
            var full = false
            while (!outputEnded && !closed) {
                if (!inputEnded) {
                    val index = encoder.dequeueInputBuffer(TIMEOUT_US)
                    if (index >= 0) {
                        val elapsed = SystemClock.elapsedRealtime() - began
                        if (stopRequested || full || elapsed >= VoiceNoteProfile.MAX_DURATION_MILLIS) {
                            encoder.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputEnded = true
                        } else {
                            val input = checkNotNull(encoder.getInputBuffer(index))
                            val read = record.read(pcm, 0, minOf(pcm.size, input.capacity()))
                            if (read < 0) throw IllegalStateException("VOICE_RECORDER_READ_FAILED")
                            input.clear()
                            input.put(pcm, 0, read)
                            encoder.queueInputBuffer(index, 0, read, elapsed * 1_000L, 0)
                        }
                    }
                }
                val out = encoder.dequeueOutputBuffer(info, TIMEOUT_US)
                if (out >= 0) {
                    val isConfig = info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                    if (!isConfig && info.size > 0 && !full) {
                        val output = checkNotNull(encoder.getOutputBuffer(out))
                        try {
                            buffer.appendAac(output, info.offset, info.size)
                        } catch (limit: IllegalArgumentException) {
                            // The size limit ends the note with what fits; the buffer is unchanged.
                            full = true
                        }
                    }
                    encoder.releaseOutputBuffer(out, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outputEnded = true
                }
            }
            pcm.fill(0)
            result = if (closed) Result.Cancelled else Result.Recorded(buffer.copyResult())
        } catch (_: Exception) {
            result = if (closed) Result.Cancelled else Result.Failed
        } finally {
            buffer.close()
            runCatching { record.stop() }
            runCatching { record.release() }
            runCatching { encoder.stop() }
            runCatching { encoder.release() }
        }
        val delivered = result
        Handler(Looper.getMainLooper()).post { onResult(delivered) }
    }

    private companion object {
        const val TIMEOUT_US = 10_000L
    }
}
