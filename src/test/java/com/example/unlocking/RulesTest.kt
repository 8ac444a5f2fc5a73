/*
 * Checks the note helpers (names to MIDI numbers, range filtering, chord drawing, ordinals,
 * frequency to MIDI) against fixed examples, and runs PitchDetector against a Microphone fed into
 * ShadowAudioRecord. listen starts the detector, waits for four reads and stops it, so every
 * reading is already in the list when it returns.
 */
package com.example.unlocking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import java.util.Collections
import kotlin.math.abs
import kotlin.math.log2
import kotlin.math.pow

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val allNotes = generateChromaticNotes("C2", "C7")

    @Test
    fun noteNamesAndMidiNumbers() {
        // "A" without an octave is expected to be 69, like A4; C##4 is a double sharp, 62.
        assertEquals(listOf(36, 96, 69, 61, 61, 62, 58, 69),
            listOf("C2", "C7", "A4", "C#4", "Db4", "C##4", "B♭3", "A").map { noteToMidi(it) })
        assertEquals("C#4", midiToNote(61, useFlat = true))
        // C2 to C7 gives one note for each MIDI number from 36 to 96, 61 in all.
        assertEquals((36..96).toList(), allNotes.map { noteToMidi(it) })
    }

    @Test
    fun rangeFilter() {
        assertEquals(listOf("C4", "C#4", "D4"), filterChromaticRange(allNotes, "C4", "D4"))
        // A start above the end gives the notes in descending order.
        assertEquals(listOf("E2", "D#2", "D2", "C#2", "C2"), filterChromaticRange(allNotes, "E2", "C2"))
        // The test expects the unknown "H9" to make the range begin at the lowest note.
        assertEquals(listOf("C2", "C#2"), filterChromaticRange(allNotes, "H9", "C#2"))
    }

    @Test
    fun chordDrawing() {
        // Asking for more notes than there are gives an empty chord.
        assertEquals(emptyList<String>(), generateRandomChord(listOf("C4", "D4"), 3))
        repeat(20) {
            // The range is descending, yet each chord must come back distinct and sorted upwards.
            val chord = generateRandomChord(filterChromaticRange(allNotes, "C7", "C2"), 5)
            assertEquals(5, chord.toSet().size)
            assertEquals(chord.sortedBy { noteToMidi(it) }, chord)
        }
    }

    @Test
    fun ordinals() {
        // 11 to 13 take "th"; 21 to 23 go back to "st", "nd", "rd".
        assertEquals(listOf("st", "nd", "rd", "th", "th", "th", "th", "st", "nd", "rd"),
            listOf(1, 2, 3, 4, 11, 12, 13, 21, 22, 23).map { getOrdinal(it) })
    }

    @Test
    fun frequencyToMidi() {
        assertEquals(69f, frequencyToPreciseMidi(440f), 1e-4f)
        assertEquals(36f, frequencyToPreciseMidi(65.406f), 1e-3f)
        // Zero and negative frequencies map to 0.
        assertEquals(0f, frequencyToPreciseMidi(0f))
        assertEquals(0f, frequencyToPreciseMidi(-3f))
    }

    private fun listen(microphone: Microphone, detector: PitchDetector, readings: List<Float>): List<Float> {
        ShadowAudioRecord.setSource(microphone)
        detector.start()
        microphone.awaitReads(4)
        // stop() joins the reading thread, so the copy below is complete.
        detector.stop()
        return readings.toList()
    }

    @Test
    fun pitchDetectorHearsTonesAndNotSilence() {
        val readings = Collections.synchronizedList(mutableListOf<Float>())
        // Synchronized, because the detector thread appends while the test reads.
        val detector = PitchDetector(onPitchDetected = { readings += it }, onMessage = {})
        // C2 to C6, as pure tones and with strong harmonics, each within a few cents.
        for (midi in listOf(36, 45, 57, 69, 81, 84)) {
            val frequency = 440f * 2f.pow((midi - 69) / 12f)
            for (harmonics in listOf(1, 6)) {
                readings.clear()
                val heard = listen(Microphone(listOf(frequency), harmonics), detector, readings)
                assertTrue("$midi", heard.size >= 3)
                // 1200 × log2 of the ratio is the error in cents, allowed up to 3.
                heard.forEach { assertEquals("$midi", 0.0, 1200.0 * log2(it / frequency.toDouble()), 3.0) }
            }
        }
        readings.clear()
        assertEquals(emptyList<Float>(), listen(Microphone(listOf(0f)), detector, readings))
        assertEquals(emptyList<Float>(), listen(Microphone(listOf(-1f)), detector, readings))
        // Nothing lands once stop() has returned.
        Thread.sleep(50)
        assertEquals(emptyList<Float>(), readings)
        detector.release()
    }
}
