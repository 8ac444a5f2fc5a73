/*
 * Launches the app from its launcher intent under Robolectric, works each screen by its visible
 * texts, and checks the result through three fakes: what the speaker played, pixels copied from
 * the window, and what the microphone heard. Each media source that plays is recorded by its file
 * offset, and assetAt turns those offsets back into asset paths, so askQuestion can return a
 * chord's notes in playing order. sing freezes the Compose clock around the listening window so
 * the screen can be checked while it listens. Every test must call launch, directly or through
 * openTraining, because close uses scenario.
 */
package com.example.unlocking

import android.Manifest
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.util.Collections
import kotlin.math.abs
import kotlin.math.pow

/** Each job of the app, started from the launcher and worked by the texts on its screens. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JobsTest {
    /**
     * ARGB colours for assertColor, which ignores the alpha byte and compares only red, green and
     * blue.
     */
    private companion object {
        const val PRIMARY = 0xFF6750A4
        const val DARK_GREY = 0xFF444444
        const val GREEN = 0xFF4CAF50
    }

    /**
     * An empty rule, because ActivityScenario launches the activity, not the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var scenario: ActivityScenario<MainActivity>

    // The speaker: every data source lasts 10 ms, and its offset in the resource apk names the asset.
    private val played = Collections.synchronizedList(mutableListOf<Long>())
    /**
     * Lazy, so the assets are read only once the app context is up; it holds acierto.mp3 and every
     * file in the five instrument folders, keyed by the same start offset that speaker() records.
     */
    private val assetAt by lazy {
        (listOf("acierto.mp3") + listOf("Piano", "Cello", "Corno", "Fagot", "Coro").flatMap { folder ->
            app.assets.list(folder)!!.map { "$folder/$it" }
        }).associateBy { app.assets.openFd(it).use { fd -> fd.startOffset } }
    }

    @Before
    fun speaker() {
        // Each file-descriptor source is recorded by its offset, in playing order, and renamed
        // after it.
        DataSource.setFileDescriptorTransform { _, offset -> played += offset; "$offset" }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(10, 0) }
    }

    /**
     * Needs scenario from launch; a test that never launches fails here on the uninitialised
     * lateinit.
     */
    @After
    fun close() = scenario.close()

    private fun launch(grantMicrophone: Boolean = true) {
        // Granted before launch so the activity already holds the permission; start() passes false
        // to see the request.
        if (grantMicrophone) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The launcher intent ties the test to the manifest entry; the !! fails if there is none.
        scenario = ActivityScenario.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    private fun openTraining() {
        launch()
        compose.onNodeWithText("START").performClick()
    }

    /**
     * Scrolls each node into view first so buttons below the fold can be clicked; each text must
     * match exactly one node.
     */
    private fun click(vararg texts: String) = texts.forEach { compose.onNodeWithText(it).performScrollTo().performClick() }

    /** Taps "New Question" and gives the assets played, in the order the chord lists them. */
    private fun askQuestion(button: String = "New Question", notes: Int = 2): List<String> {
        // Cleared so that only this tap's sources are returned.
        played.clear()
        click(button)
        // Playback starts on another thread, so this waits up to 5 s for the expected number of
        // sources.
        compose.waitUntil(5000) { played.size >= notes }
        // getValue throws for an offset outside assetAt, so an unexpected source fails the test.
        return played.toList().map { assetAt.getValue(it) }
    }

    /** Asserts the colour on screen a little inside the node's left edge (or at that fraction of its width), give or take a ripple. */
    private fun assertColor(expected: Long, node: SemanticsNodeInteraction, fraction: Float = 0.05f) {
        val bounds = node.fetchSemanticsNode().boundsInWindow
        lateinit var bitmap: Bitmap
        scenario.onActivity {
            bitmap = Bitmap.createBitmap(it.window.decorView.width, it.window.decorView.height, Bitmap.Config.ARGB_8888)
            // Copies the whole decor view; the empty callback is enough because idling the main
            // looper below completes the copy.
            PixelCopy.request(it.window, bitmap, {}, Handler(Looper.getMainLooper()))
        }
        shadowOf(Looper.getMainLooper()).idle()
        // For example, a node with left 100 and width 200 at fraction 0.05 is sampled at x 110, on
        // its vertical centre.
        val actual = bitmap.getPixel((bounds.left + bounds.width * fraction).toInt(), bounds.center.y.toInt())
        // Shifts 0, 8 and 16 pick blue, green and red, and each may differ by at most 16; the
        // message shows the actual pixel in hex.
        assertTrue("%08x".format(actual), (0..16 step 8).all { abs((actual shr it and 255) - (expected.toInt() shr it and 255)) <= 16 })
    }

    private fun assertColor(expected: Long, text: String) = assertColor(expected, compose.onNodeWithText(text))

    /** Taps the note's button with the microphone hearing [microphone], and lets the 2.5 s window pass. */
    private fun sing(label: String, microphone: Microphone, whileListening: () -> Unit = {}) {
        ShadowAudioRecord.setSource(microphone)
        // Scrolled while the clock still advances on its own, so the scroll settles before time is
        // frozen.
        compose.onNodeWithText(label).performScrollTo()
        // With the clock frozen, the listening window stays open until advanceTimeBy below.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText(label).performClick()
        // One frame, so the listening state is drawn before whileListening checks it.
        compose.mainClock.advanceTimeByFrame()
        whileListening()
        // At least four readings reach the detector before the window closes.
        microphone.awaitReads(4)
        // 2600 ms is just past the 2.5 s window.
        compose.mainClock.advanceTimeBy(2600)
        // Restored so later clicks and waits run normally.
        compose.mainClock.autoAdvance = true
    }

    /**
     * For example, "Piano/C#4.mp3" gives "C#4".
     */
    private fun noteOf(asset: String) = asset.substringAfter('/').removeSuffix(".mp3")

    /**
     * Equal temperament from A4 at 440 Hz and MIDI 69: C4 is 60, so 440 × 2^(−9/12) ≈ 261.6 Hz.
     */
    private fun frequencyOf(asset: String) = 440f * 2f.pow((noteToMidi(noteOf(asset)) - 69) / 12f)

    @Test
    fun start() {
        launch(grantMicrophone = false)
        listOf("Visit", "Website", "https://www.studio.example/", "Unlocking", "by Alex Moreno", "START")
            .forEach { compose.onNodeWithText(it).assertExists() }
        // Fraction 0.5 samples the middle of the logo rather than its edge.
        assertColor(0xFFFFB300, compose.onNodeWithContentDescription("Logo"), 0.5f)
        scenario.onActivity {
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(it).lastRequestedPermission.requestedPermissions.toList())
        }
    }

    @Test
    fun website() {
        launch()
        compose.onNodeWithText("Website").performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://www.studio.example/", intent.dataString)
    }

    @Test
    fun enter() {
        openTraining()
        listOf("Piano", "Cello", "Horn", "Bssn", "Choir", "Mixed", "Start Note: C2", "End Note: C7", "2", "3", "4", "5",
            "Press 'New Question' to start").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("New Question").assertIsEnabled()
        compose.onNodeWithText("Play Again").assertIsNotEnabled()
    }

    @Test
    fun instrument() {
        openTraining()
        // Each button label and the asset folder its notes must come from.
        for ((instrument, folder) in listOf("Horn" to "Corno", "Bssn" to "Fagot", "Choir" to "Coro", "Cello" to "Cello", "Piano" to "Piano")) {
            click(instrument)
            // The selected button turns dark grey, and Horn goes back to PRIMARY once another is
            // chosen.
            assertColor(DARK_GREY, instrument)
            assertTrue(askQuestion().all { it.startsWith("$folder/") })
        }
        assertColor(PRIMARY, "Horn")
        click("Mixed", "5")
        // Two five-note Mixed chords should draw on more than one folder, and only on the five
        // known ones.
        val folders = (askQuestion(notes = 5) + askQuestion(notes = 5)).map { it.substringBefore('/') }.toSet()
        assertTrue(folders.size > 1 && folders.all { it in listOf("Piano", "Cello", "Corno", "Fagot", "Coro") })
    }

    @Test
    fun range() {
        openTraining()
        // The start above the end still gives the notes between them.
        click("Start Note: C2", "D4", "End Note: C7", "C4", "3")
        compose.onNodeWithText("Start Note: D4").assertExists()
        compose.onNodeWithText("End Note: C4").assertExists()
        repeat(3) { assertEquals(listOf("Piano/C4.mp3", "Piano/C#4.mp3", "Piano/D4.mp3"), askQuestion(notes = 3)) }
        // A range smaller than the chord plays nothing.
        click("4")
        // Clicked without askQuestion, because no source plays.
        click("New Question")
        // The player reports from its own thread.
        compose.waitUntil(5000) { compose.onAllNodesWithText("No notes to play.").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Play Again").assertIsNotEnabled()
    }

    @Test
    fun chordSize() {
        openTraining()
        click("4")
        assertColor(DARK_GREY, "4")
        // Four distinct assets, so no note repeats in the chord.
        assertEquals(4, askQuestion(notes = 4).toSet().size)
        compose.onNodeWithText("4th note").assertExists()
    }

    @Test
    fun newQuestion() {
        openTraining()
        val chord = askQuestion(notes = 2)
        // The chord plays its lower note first.
        assertTrue(noteToMidi(noteOf(chord[0])) < noteToMidi(noteOf(chord[1])))
        listOf("Listen to the chord and sing the notes", "1st note", "2nd note").forEach { compose.onNodeWithText(it).assertExists() }
    }

    @Test
    fun playAgain() {
        openTraining()
        val chord = askQuestion()
        // Play Again gives the same assets in the same order.
        assertEquals(chord, askQuestion("Play Again"))
    }

    @Test
    fun singANote() {
        openTraining()
        // C3 to C4 keeps even three times the note, about 785 Hz at C4, within the detector's
        // range.
        click("Start Note: C2", "C3", "End Note: C7", "C4")
        val chord = askQuestion()
        val expected = frequencyOf(chord[0])
        // Sung an octave higher, with one reading in three a fifth above that: the vote leaves it out.
        sing("1st note", Microphone(listOf(expected * 2, expected * 2, expected * 3))) {
            compose.onNodeWithText("Listening...").assertExists()
            assertColor(0xFFFF0000, "Listening...")
        }
        compose.onNodeWithText("Correct! The note was ${noteOf(chord[0])}.").assertExists()
        assertColor(GREEN, "1st note")
        // played still holds the chord, so this only checks that the success sound was among the
        // sources; assetAt[it] returns null instead of throwing.
        assertTrue(played.map { assetAt[it] }.contains("acierto.mp3"))

        // A semitone off, then in the right class but 0.4 of a semitone out of tune.
        for (semitones in listOf(1f, 0.4f)) {
            // 2^(s/12) shifts by s semitones: 1 is a whole semitone, 0.4 is 40 cents.
            sing("1st note", Microphone(listOf(expected * 2f.pow(semitones / 12))))
            compose.onNodeWithText("Incorrect. Try again!").assertExists()
            assertColor(PRIMARY, "1st note")
        }

        // 0 Hz makes the microphone give silence, so the detector reports no pitch.
        sing("2nd note", Microphone(listOf(0f)))
        compose.onNodeWithText("Nothing was heard. Make sure to sing close to the microphone.").assertExists()
    }
}
