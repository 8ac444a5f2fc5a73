package com.example.unlocking

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import kotlin.math.sqrt

/**
 * Listens to the microphone on a background thread and reports, in Hz, the fundamental frequency
 * of each buffer that holds a clear tone (YIN). Silence and noise report nothing.
 */
class PitchDetector(
    private val onPitchDetected: (Float) -> Unit,
    private val onMessage: (String) -> Unit
) {
    private var audioRecord: AudioRecord? = null
    private var readingThread: Thread? = null
    @Volatile private var isListening = false

    fun start() {
        if (isListening) return
        val record = audioRecord ?: openRecorder() ?: return
        audioRecord = record
        record.startRecording()
        isListening = true
        readingThread = Thread {
            val buffer = ShortArray(FRAME_SIZE)
            while (isListening) {
                if (record.read(buffer, 0, FRAME_SIZE) < FRAME_SIZE) continue
                detectPitch(buffer)?.let(onPitchDetected)
            }
        }.apply { start() }
    }

    fun stop() {
        // Joining the thread means no reading arrives after stop() returns.
        isListening = false
        readingThread?.join()
        readingThread = null
        audioRecord?.stop()
    }

    fun release() {
        stop()
        audioRecord?.release()
        audioRecord = null
    }

    private fun openRecorder(): AudioRecord? {
        val minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val record = try {
            AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuffer, FRAME_SIZE * 2))
        } catch (e: Exception) {
            onMessage("Microphone not available: ${e.message}")
            return null
        }
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            onMessage("Microphone could not be opened.")
            return null
        }
        return record
    }

    companion object {
        private const val SAMPLE_RATE = 44100
        private const val FRAME_SIZE = 4096
        private const val MIN_FREQUENCY = 60
        private const val MAX_FREQUENCY = 2000
        private const val SILENCE_RMS = 200.0
        private const val YIN_THRESHOLD = 0.15

        /** The fundamental frequency of the samples in Hz, or null for silence or noise. */
        private fun detectPitch(samples: ShortArray): Float? {
            var energy = 0.0
            for (s in samples) energy += s.toDouble() * s
            if (sqrt(energy / samples.size) < SILENCE_RMS) return null

            val maxLag = SAMPLE_RATE / MIN_FREQUENCY
            val minLag = SAMPLE_RATE / MAX_FREQUENCY
            val window = samples.size - maxLag
            // Cumulative mean normalized difference: d'(lag) = d(lag) * lag / sum of d(1..lag).
            val cmnd = DoubleArray(maxLag + 1)
            var runningSum = 0.0
            for (lag in 1..maxLag) {
                var diff = 0.0
                for (i in 0 until window) {
                    val delta = (samples[i] - samples[i + lag]).toDouble()
                    diff += delta * delta
                }
                runningSum += diff
                cmnd[lag] = if (runningSum == 0.0) 1.0 else diff * lag / runningSum
            }
            // The first dip under the threshold, followed down to its minimum, is the period.
            var lag = minLag
            while (lag < maxLag && cmnd[lag] >= YIN_THRESHOLD) lag++
            if (lag >= maxLag) return null
            while (lag + 1 < maxLag && cmnd[lag + 1] < cmnd[lag]) lag++
            // A parabola through the minimum and its neighbours gives the period between samples.
            val (left, middle, right) = Triple(cmnd[lag - 1], cmnd[lag], cmnd[lag + 1])
            val curvature = left - 2 * middle + right
            val shift = if (curvature == 0.0) 0.0 else (left - right) / (2 * curvature)
            return (SAMPLE_RATE / (lag + shift)).toFloat()
        }
    }
}
