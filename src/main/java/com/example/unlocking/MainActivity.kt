/*
 * Runs a chord ear-training app. After a splash screen, the user picks an instrument, a note range
 * and a chord size, hears a random chord played from bundled MP3 assets, and then sings each chord
 * note into the microphone to have it graded. ChordTrainingScreen holds all game state in Compose
 * state. New Question fills currentChord, and each note button sets noteBeingRecorded. A
 * LaunchedEffect keyed on noteBeingRecorded collects PitchDetector readings for 2.5 s, judges them
 * and clears the marker. Helpers convert between note names, MIDI numbers and frequencies.
 * Playback prepares one MediaPlayer per note on an IO coroutine before starting them all.
 */
package com.example.unlocking

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.FileNotFoundException
import kotlin.math.abs
import kotlin.math.log2
import kotlin.math.roundToInt

// --- PUNTO DE ENTRADA DE LA APP ---
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The chord screen listens to the microphone, so the permission is asked for at start.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1)
        }
        // Content is set whether or not the permission was granted, because the request runs
        // asynchronously and does not block this call.
        setContent { AppContainer() }
    }
}

@Composable
fun AppContainer(){
    // Switches screens by a plain string. Within this file only the splash's START button changes
    // it, from "splash" to "main", and any other value would render nothing.
    var currentScreen by remember { mutableStateOf("splash") } // "splash" o "main"

    if (currentScreen == "splash") {
        SplashScreen(

            onStartClick = { currentScreen = "main" })
    } else if (currentScreen == "main") {
        ChordTrainingApp()
    }
}

@Composable
fun SplashScreen(onStartClick: () -> Unit){

    // Context is captured here because the click lambda below runs outside composition and cannot
    // read LocalContext itself.
    val context = LocalContext.current
    Scaffold(containerColor = Color.Black)  { paddingValues ->

        Column(modifier =  Modifier
            .fillMaxSize()
            .padding(paddingValues)
            .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center){

            Image( painter = painterResource(id = R.drawable.storm_studios_logo),
                contentDescription = "Logo",
                modifier =  Modifier
                    .size(200.dp)
                    .padding(bottom = 24.dp)
                   )

            Text("Visit", color = Color.White,fontSize = 20.sp,fontWeight = FontWeight.Bold)

            Spacer(Modifier.height(8.dp))

            TextButton(
                onClick = {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.studio.example/"))
                    context.startActivity(intent)
                },
                content = { Text("Website") }
            )

            Text("https://www.studio.example/", color = Color.Gray, fontSize = 16.sp)

            Spacer(Modifier.height(24.dp))

            Text("Unlocking",
                textAlign = TextAlign.Center,
                color = Color.White,fontSize = 28.sp,fontWeight = FontWeight.Bold)

            Spacer(Modifier.height(8.dp))

            Text("by Alex Moreno",color = Color.White,fontSize = 18.sp)

            Spacer(Modifier.height(32.dp))

            // START only calls the callback. AppContainer owns the screen state, so this
            // composable keeps none of its own.
            Button( onClick = onStartClick,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp),
                content = {Text("START")} )


        }

    }
}

// --- COMPOSABLES ---

@Composable
fun ChordTrainingApp() {
    // Fixes the selectable range to C2 through C7, which noteToMidi maps to MIDI 36 and 96, giving
    // 61 chromatic notes.
    ChordTrainingScreen(defaultStart = "C2", defaultEnd = "C7")
}

@Composable
fun ChordTrainingScreen(defaultStart: String, defaultEnd: String) {
    val context = LocalContext.current

    // Built once per screen. The selectors later pick sub-ranges of this list and never extend it.
    val allChromaticNotes = remember { generateChromaticNotes(defaultStart, defaultEnd) }

    // --- ESTADOS DE LA UI Y LA LÓGICA DE JUEGO ---
    var startNote by remember { mutableStateOf(defaultStart) }
    var endNote by remember { mutableStateOf(defaultEnd) }
    var selectedInstrument by remember { mutableStateOf("Piano") } // Valor por defecto
    var numberOfNotes by remember { mutableStateOf(2) }             // Valor por defecto

    var currentChord by remember { mutableStateOf<List<String>>(emptyList()) }  // Valor por defecto
    var questionText by remember { mutableStateOf("Press 'New Question' to start") }// Valor por defecto
    // Recomputed on every recomposition from currentChord, so Play Again enables itself as soon as
    // a chord exists.
    val repeatEnabled = currentChord.isNotEmpty()
    var resultMessage by remember { mutableStateOf("") }                        // Valor por defecto
    var noteBeingRecorded by remember { mutableStateOf<String?>(null) }         // Valor por defecto
    // Holds note names, and membership works by name because a generated chord never repeats a
    // note.
    var correctlyAnsweredNotes by remember { mutableStateOf<Set<String>>(emptySet()) } // Valor por defecto

    // Snapshot list filled by the detector callback and read by the effect below once the
    // listening window closes.
    val detectedPitchesInWindow = remember { mutableStateListOf<Float>() }
    // Created once. The callback reads noteBeingRecorded at call time, so pitches reported while
    // no note is being recorded are dropped rather than stored.
    val pitchDetector = remember {
        PitchDetector(
            onPitchDetected = { pitch ->
                if (noteBeingRecorded != null) {
                    detectedPitchesInWindow.add(pitch)
                }
            },
            onMessage = { message -> println("PitchDetector Message: $message") }
        )
    }

    // Restarts whenever noteBeingRecorded changes. Setting it to a note opens a 2.5 s listening
    // window, and the reset to null at the end relaunches the effect, which then does nothing.
    LaunchedEffect(noteBeingRecorded) {
        if (noteBeingRecorded != null) {
            detectedPitchesInWindow.clear()
            pitchDetector.start()
            delay(2500)
            pitchDetector.stop()

            // Gives a non-null local for the rest of the block; a null here ends the block without
            // setting any message.
            val expectedNote = noteBeingRecorded ?: return@LaunchedEffect

            if (detectedPitchesInWindow.isNotEmpty()) {

                // Buckets every reading by its nearest MIDI number. Example: 440, 441 and 262 Hz
                // give about 69.00, 69.04 and 60.03, so group 69 holds two readings and group 60
                // holds one.
                val groupedByMidi = detectedPitchesInWindow.map { frequencyToPreciseMidi(it) }.groupBy { it.roundToInt() }
                // Picks the largest group. On a tie, maxByOrNull returns the first, and because
                // groupBy keeps insertion order that is the group whose first reading came
                // earliest.
                val mostFrequentGroup = groupedByMidi.maxByOrNull { it.value.size }

                if (mostFrequentGroup != null) {
                    val midiFinal = mostFrequentGroup.key
                    // Averages only the readings in the winning group, so readings from other
                    // groups do not shift the estimate. With the example above, (69.00 + 69.04) /
                    // 2 is about 69.02.
                    val promedioPreciso = detectedPitchesInWindow
                        .filter { frequencyToPreciseMidi(it).roundToInt() == midiFinal }
                        .map { frequencyToPreciseMidi(it) }
                        .average()
                        .toFloat()

                    // Only pitch classes are compared, so the right note sung in any octave
                    // counts. For example, A4 is MIDI 69, and 69 % 12 = 9.
                    val expectedMidiClass = noteToMidi(expectedNote) % 12
                    val detectedMidi = promedioPreciso.roundToInt()
                    val detectedMidiClass = detectedMidi % 12
                    // Measures the distance from the nearest semitone. Every averaged reading
                    // rounds to midiFinal, so the average stays within 0.5 of it; in the example
                    // the error is about 0.02, well under the threshold.
                    val semitoneError = abs(promedioPreciso - detectedMidi)

                    // --- UMBRAL AJUSTABLE ---
                    // Un margen de error aceptable. 0.25f significa que no tolerarás más de un cuarto de semitono de error.
                    // Puedes experimentar con este número (ej. 0.15f para ser más estricto).
                    val TUNING_THRESHOLD = 0.25f

                    // Both conditions must hold. A note with the right pitch class but sung 0.3 of
                    // a semitone off is still rejected.
                    if (detectedMidiClass == expectedMidiClass && semitoneError < TUNING_THRESHOLD) {
                        resultMessage = "Correct! The note was $expectedNote."
                        playSoundFromAssets(context, "acierto.mp3")
                        // Adding the note turns its button green. A later wrong attempt at the
                        // same note removes it from the set again.
                        correctlyAnsweredNotes = correctlyAnsweredNotes + expectedNote
                    } else {
                        resultMessage = "Incorrect. Try again!"
                        correctlyAnsweredNotes = correctlyAnsweredNotes - expectedNote
                    }

                } else {
                    resultMessage = "No clear tone detected. Try again!"
                }
            } else {
                resultMessage = "Nothing was heard. Make sure to sing close to the microphone."
            }

            // Clears the recording marker last. This re-enables every note button and relaunches
            // the effect with a null key.
            noteBeingRecorded = null
        }
    }

    // Releases the detector when the screen leaves composition. The Unit key keeps this effect
    // from rerunning on recomposition.
    DisposableEffect(Unit) {
        onDispose { pitchDetector.release() }
    }

    // --- INTERFAZ GRÁFICA (UI) ---
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // --- UI PANEL ---
        Text("Select Instrument:", color = Color.White)
        // These labels double as keys into the folder map in playChordSimultaneously. "Mixed" has
        // no entry there and is handled separately.
        val instruments = listOf("Piano", "Cello", "Horn", "Bssn", "Choir", "Mixed")
        Column(modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally) {
            // Splits the six labels into two rows of three, and weight(1f) gives the buttons in a
            // row equal width.
            instruments.chunked(3).forEach { rowItems ->
                Row(horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top){
                    rowItems.forEach { instrument ->
                        Button(
                            onClick = { selectedInstrument = instrument },
                            modifier = Modifier.padding(4.dp).weight(1f),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (selectedInstrument == instrument) Color.DarkGray else MaterialTheme.colorScheme.primary
                            )
                        ) { Text(instrument, textAlign = TextAlign.Center) }
                    }
                }
            }
        }

            Spacer(Modifier.height(8.dp))

            Text("Select start and end note",color = Color.White)
            Row(modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top) {
                // Both selectors offer the whole generated list, so the end may be chosen below
                // the start. filterChromaticRange accepts that order.
                DropdownNoteSelector("Start Note", allChromaticNotes, startNote){ startNote = it }
                Spacer(Modifier.width(16.dp))
                DropdownNoteSelector("End Note", allChromaticNotes, endNote){endNote = it}

            }

            Spacer(Modifier.height(8.dp))
            Text("Number of notes in the chord:", color = Color.White)
            // Offers chord sizes 2 to 5. The selected size is drawn dark grey, the same way as the
            // chosen instrument.
            Row (
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top) {
                (2..5).forEach {i->
                    Button(
                        onClick = {numberOfNotes = i},
                        modifier = Modifier.padding(4.dp),
                        colors = ButtonDefaults
                            .buttonColors(
                                containerColor = if (numberOfNotes == i) Color.DarkGray else MaterialTheme.colorScheme.primary
                            )
                    ) { Text(i.toString()) }

                }
            }

        Spacer(Modifier.height(16.dp))

        // --- PANEL JUEGO---
        Row(modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top) {
            // Builds a new question from the notes between the two selections and clears the
            // previous result and answered notes before playing. If the range holds fewer notes
            // than requested, the chord is empty: no note buttons appear and playback reports that
            // there are no notes.
            Button( onClick = {
                val validNotesInRange = filterChromaticRange(allChromaticNotes, startNote, endNote)
                currentChord = generateRandomChord(validNotesInRange, numberOfNotes)
                questionText = "Listen to the chord and sing the notes"
                resultMessage = ""
                correctlyAnsweredNotes = emptySet()
                playChordSimultaneously(context, currentChord, selectedInstrument) { errorMessage ->
                    resultMessage = errorMessage
                }
            }) { Text("New Question", textAlign = TextAlign.Center)}

            // Replays the same chord. With Mixed, each replay draws instruments anew, so the
            // timbres can differ from the first hearing.
            Button(onClick = {
                if (repeatEnabled) {
                    playChordSimultaneously(context, currentChord, selectedInstrument) { errorMessage -> resultMessage = errorMessage }
                }
            }, enabled = repeatEnabled) { Text("Play Again", textAlign = TextAlign.Center)}
        }

        Spacer(Modifier.height(8.dp))
        Text(questionText, color = Color.White, fontSize = 18.sp)
        Spacer(Modifier.height(16.dp))

        // --- UI DE PREGUNTA ---
        if (currentChord.isNotEmpty()) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Shows one button per chord note, in the low-to-high order generateRandomChord
                // produces, labelled 1st note, 2nd note and so on.
                currentChord.forEachIndexed { index, note ->
                    val label = "${index + 1}${getOrdinal(index + 1)} note"
                    val isAnswered = correctlyAnsweredNotes.contains(note)
                    val isRecordingThisNote = noteBeingRecorded == note

                    // Recording takes precedence over answered, so a note being retried shows red
                    // even if it was already correct.
                    val buttonColor = when {
                        isRecordingThisNote -> Color.Red
                        isAnswered -> Color(0xFF4CAF50)
                        else -> MaterialTheme.colorScheme.primary
                    }

                    Button(
                        onClick = {
                            if (noteBeingRecorded == null) {
                                resultMessage = "Listening for '$label'..."
                                noteBeingRecorded = note
                            }
                        },
                        modifier = Modifier.padding(4.dp),
                        enabled = noteBeingRecorded == null,
                        // Every note button is disabled while one is recorded; that one still shows red.
                        colors = ButtonDefaults.buttonColors(containerColor = buttonColor,
                            disabledContainerColor = if (isRecordingThisNote) buttonColor else Color.Unspecified)
                    ) {
                        Text(if (isRecordingThisNote) "Listening..." else label)
                    }
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        // Shows the latest outcome, listening status or playback error; each writer overwrites the
        // previous message.
        Text(resultMessage, color = Color.White, textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = 16.dp))
    }
}

// --- FUNCIÓN DE AYUDA PARA EL NOMBRE DE LAS NOTAS ---
fun getOrdinal(n: Int): String {
    // Checks 11 to 13 first because they end in 1 to 3 yet take "th". For example, 1 gives st, 12
    // gives th and 22 gives nd.
    if (n in 11..13) return "th"
    return when (n % 10) {
        1 -> "st"
        2 -> "nd"
        3 -> "rd"
        else -> "th"
    }
}

// --- FUNCIONES AUXILIARES TOP-LEVEL ---

@Composable
fun DropdownNoteSelector(label: String, notes: List<String>, selectedNote: String, onNoteSelected: (String) -> Unit) {
    // Open state is kept per selector instance, so the two menus open and close independently.
    var expanded by remember { mutableStateOf(false) }
    Button(onClick = { expanded = true }) { Text("$label: $selectedNote") }
    DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
        notes.forEach { note ->
            DropdownMenuItem(
                text = { Text(note) },
                onClick = { onNoteSelected(note); expanded = false })
        }
    }
}

/**
 * Names every semitone between the two ends using sharps. If start lies above end, the MIDI range
 * and so the list are empty.
 */
fun generateChromaticNotes(start: String, end: String): List<String> {
    val startMidi = noteToMidi(start)
    val endMidi = noteToMidi(end)
    return (startMidi..endMidi).map { midiNote -> midiToNote(midiNote, useFlat = false) }
}

fun filterChromaticRange(allNotes: List<String>, startNote: String, endNote: String): List<String> {
    // A note not found in the list counts as index 0, the lowest note. Reversed choices still
    // yield a range: start E2 and end C2 give indices 4 and 0, and the result is E2, D#2, D2, C#2,
    // C2.
    val startIndex = allNotes.indexOf(startNote).coerceAtLeast(0)
    val endIndex = allNotes.indexOf(endNote).coerceAtLeast(0)
    return if (startIndex <= endIndex) allNotes.subList(startIndex, endIndex + 1) else allNotes.subList(endIndex, startIndex + 1).reversed()
}

/**
 * Returns an empty chord when the range is too small. Otherwise shuffling yields distinct notes,
 * which are then sorted low to high by MIDI number.
 */
fun generateRandomChord(availableNotes: List<String>, numberOfNotes: Int): List<String> {
    if (availableNotes.size < numberOfNotes) return emptyList()
    return availableNotes.shuffled().take(numberOfNotes).sortedBy { noteToMidi(it) }
}

/**
 * Reads a letter, then splits the rest into digits (octave) and any other characters
 * (accidentals). Example: C#4 gives offset 0 + 1 = 1 and (4 + 1) * 12 + 1 = 61. Without digits the
 * octave defaults to 4, so A gives 69. An empty string gives 0, and an unknown letter counts as C.
 */
fun noteToMidi(noteStr: String): Int {
    if (noteStr.isEmpty()) return 0
    val name = noteStr[0]
    var accidental = ""
    var octaveStr = ""
    for (ch in noteStr.substring(1)) {
        if (ch.isDigit()) octaveStr += ch else accidental += ch
    }
    val octave = octaveStr.toIntOrNull() ?: 4
    var baseOffset = when (name.uppercaseChar()) {
        'C' -> 0; 'D' -> 2; 'E' -> 4; 'F' -> 5; 'G' -> 7; 'A' -> 9; 'B' -> 11; else -> 0
    }
    // Each sharp adds a semitone and each flat subtracts one, in ASCII or Unicode form, so Bb4
    // gives 70 and Cb4 gives 59. Any other character is ignored.
    for (acc in accidental) {
        if (acc == '#' || acc == '♯') baseOffset++
        if (acc == 'b' || acc == '♭') baseOffset--
    }
    return (octave + 1) * 12 + baseOffset
}

/**
 * Turns a MIDI number into a name, for example 61 / 12 - 1 = 4 and 61 % 12 = 1, giving C#4. Names
 * are always sharp spellings.
 */
fun midiToNote(midi: Int, useFlat: Boolean): String {
    val octave = midi / 12 - 1
    val noteIndex = midi % 12
    val names = listOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")
    return "${names[noteIndex]}$octave"
}

/**
 * Builds paths of the form folder/note.mp3, for example Piano/C#4.mp3, so sample files must use
 * the sharp names that midiToNote produces.
 */
fun noteToAsset(note: String, instrument: String): String = "$instrument/$note.mp3"

/**
 * Returns at once. Preparation, playback and cleanup run on a new IO coroutine, and every error
 * reaches onError on the main thread.
 */
fun playChordSimultaneously(context: Context, notes: List<String>, instrument: String, onError: (String) -> Unit) {
    val mediaPlayers = mutableListOf<MediaPlayer>()
    val scope = CoroutineScope(Dispatchers.IO)

    val instrumentFolders = mapOf(
        "Piano" to "Piano",
        "Cello" to "Cello",
        "Horn" to "Corno",
        "Bssn" to "Fagot",
        "Choir" to "Coro"
    )

    // Mixed draws from the five mapped keys independently for each note, so two notes can share an
    // instrument.
    val mixedInstruments = instrumentFolders.keys.toList()

    scope.launch {
        try {
            if (notes.isEmpty()) {
                withContext(Dispatchers.Main) { onError("No notes to play.") }
                return@launch
            }
            // Every player is prepared before any starts, so the notes begin together instead of
            // staggered by each file's load time.
            for (note in notes) {
                val folder = if (instrument == "Mixed") instrumentFolders[mixedInstruments.random()] else instrumentFolders[instrument]
                if (folder == null) {
                    withContext(Dispatchers.Main) { onError("Instrument not available: '$instrument'.") }
                    return@launch
                }
                try {
                    val afd = context.assets.openFd(noteToAsset(note, folder))
                    val mp = MediaPlayer()
                    // The player is added before prepare, so one whose preparation fails is still
                    // released below.
                    mediaPlayers.add(mp)
                    // use closes the asset descriptor once prepare returns or throws.
                    afd.use {
                        mp.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                        mp.prepare()
                    }
                } catch (e: Exception) {
                    // A missing sample is reported with its path, and any other failure by its
                    // exception type. The players made so far are released and no note plays.
                    val errorMsg = if (e is FileNotFoundException) "Asset not found: '$folder/$note.mp3'." else "Error preparing '$note': ${e.javaClass.simpleName}."
                    withContext(Dispatchers.Main) { onError(errorMsg) }
                    mediaPlayers.forEach { it.release() }
                    return@launch
                }
            }
            mediaPlayers.forEach { it.start() }
            // Waits for the longest sample plus 200 ms before the finally block frees the players.
            // Durations are in milliseconds.
            val maxDuration = mediaPlayers.maxOfOrNull { it.duration } ?: 0
            delay(maxDuration + 200L)
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { onError("Error playing chord: ${e.message}") }
        } finally {
            // Los reproductores pueden estar ya liberados; se ignoran los errores
            mediaPlayers.forEach {
                try {
                    it.release()
                } catch (e: Exception) {
                }
            }
        }
    }
}

/**
 * Plays a one-off sound. A player that fails to prepare is released and the error is rethrown to
 * the outer catch, which only prints it. A started player frees itself through its completion
 * listener.
 */
fun playSoundFromAssets(context: Context, assetFileName: String) {
    try {
        context.assets.openFd(assetFileName).use { afd ->
            MediaPlayer().apply {
                try {
                    setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                    prepare()
                } catch (e: Exception) {
                    release()
                    throw e
                }
                start()
                setOnCompletionListener { release() }
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun frequencyToPreciseMidi(frequency: Float): Float {
    // Non-positive frequencies map to 0 instead of reaching log2. A4 at 440 Hz is MIDI 69 and each
    // doubling adds 12, so 220 Hz gives 57 and 466.16 Hz gives about 70.
    if (frequency <= 0) return 0f
    // Fórmula que devuelve fracciones de MIDI
    return 12 * log2(frequency / 440f) + 69
}
