package com.example.unlocking

import org.robolectric.shadows.ShadowAudioRecord
import java.util.Random
import kotlin.math.PI
import kotlin.math.sin

/**
 * What ShadowAudioRecord hears: each read takes the next frequency of the list, in turn, as a tone
 * with that many harmonics; 0 Hz is silence and a negative frequency is noise.
 */
class Microphone(private val frequencies: List<Float>, private val harmonics: Int = 1) : ShadowAudioRecord.AudioRecordSource {
    @Volatile var reads = 0
    private var phase = 0.0
    private val random = Random(1)

    override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
        val frequency = frequencies[reads++ % frequencies.size]
        for (i in 0 until sizeInShorts) {
            val sample = if (frequency < 0) random.nextGaussian() / 3 else (1..harmonics).sumOf { sin(it * phase) / it } / 2
            audioData[offsetInShorts + i] = (8000 * sample).toInt().toShort()
            phase += 2 * PI * frequency / 44100
        }
        return sizeInShorts
    }

    /** Waits, up to ten seconds, until the reader has asked for that many frames. */
    fun awaitReads(count: Int) = repeat(2000) { if (reads < count) Thread.sleep(5) }
}
