/*
 * Gives the medley tests real-time coroutines and files in a temporary folder. Before each test a
 * single-thread executor becomes the Main dispatcher. Every ViewModel built through `kept` goes
 * into one store, and that store is cleared after the test. `editor` wires real repositories to
 * subfolders of that folder and counts each preference load in `preferenceLoads`;
 * `afterPreferenceLoads` waits on that count before running edits. Top-level helpers switch to
 * Main, await flow values, write sine or click WAVs, and measure a tone's level in a WAV.
 */
package com.zenvibex.feature.medley

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStore
import com.zenvibex.core.audio.medley.MedleyExporter
import com.zenvibex.core.audio.medley.MedleyIO
import com.zenvibex.core.audio.medley.MedleyPlayer
import com.zenvibex.core.audio.medley.scoring.MedleyOrchestrator
import com.zenvibex.core.audio.medley.segmenter.LyricTimestampParser
import com.zenvibex.core.data.repository.LyricRepository
import com.zenvibex.core.data.repository.MusicRepository
import com.zenvibex.feature.medley.preferences.MedleyUserPreferences
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir

/**
 * The ViewModels run on a single-thread Main dispatcher in real time; files go to a temporary folder.
 */
@OptIn(ExperimentalCoroutinesApi::class)
abstract class MedleyTestBase {
    @TempDir
    lateinit var dir: File
    /**
     * One thread, so all Main work runs in order and in real time rather than on a virtual clock.
     */
    private val main = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    private val viewModels = ViewModelStore()

    /**
     * These are getters because `dir` is injected after construction, and reading the lateinit
     * property at initialization would throw.
     */
    val music get() = File(dir, "music")
    val medleys get() = File(dir, "medleys")
    val lyricsCache get() = File(dir, "lyrics")
    val exports get() = File(dir, "export")

    /** How often the editor's preferences provider has returned. */
    val preferenceLoads = MutableStateFlow(0)

    @BeforeEach
    fun setMainDispatcher() = Dispatchers.setMain(main)

    @AfterEach
    fun resetMainDispatcher() {
        // Cancels the ViewModels' work, and lets a file write under way end before the folder goes.
        viewModels.clear()
        Thread.sleep(200)
        Dispatchers.resetMain()
        main.close()
    }

    /**
     * Stored under a key made from the instance's identity hash, so `viewModels.clear()` cancels
     * its work after the test.
     */
    fun <T : ViewModel> T.kept(): T = also { viewModels.put("vm${System.identityHashCode(it)}", it) }

    /**
     * The preferences provider is wrapped so that every return also bumps `preferenceLoads`.
     */
    fun editor(
        player: MedleyPlayer = MedleyPlayer(),
        preferences: suspend () -> MedleyUserPreferences = { MedleyUserPreferences() },
    ) = MedleyEditorViewModel(
        MusicRepository(music), MedleyOrchestrator(LyricRepository()), player, MedleyExporter(),
        LyricRepository(), LyricTimestampParser(),
        lyricsCacheDirProvider = { lyricsCache.path },
        exportDirProvider = { exports.path },
        medleysDirProvider = { medleys.path },
        medleyIO = MedleyIO(),
        medleyPreferencesProvider = { preferences().also { preferenceLoads.value++ } },
    ).kept()

    /** Waits until the editor has loaded its preferences [times] times, then runs [block] on Main after it. */
    suspend fun <T> afterPreferenceLoads(times: Int, block: () -> T): T {
        await(preferenceLoads) { it >= times }
        // Hopping to Main queues `block` behind the work the editor has already posted there.
        return withMain(block)
    }
}

/** Runs [block] on the Main dispatcher, after what is queued there. */
suspend fun <T> withMain(block: () -> T): T = withContext(Dispatchers.Main) { block() }

/**
 * Returns the first value, current one included, that matches `predicate`, or throws a timeout
 * cancellation after `timeoutMs`.
 */
suspend fun <T> await(flow: StateFlow<T>, timeoutMs: Long = 15_000, predicate: (T) -> Boolean): T =
    withTimeout(timeoutMs) { flow.first(predicate) }

/** Polls [condition] until it holds, failing after [timeoutMs]. */
suspend fun eventually(timeoutMs: Long = 10_000, condition: () -> Boolean) =
    withTimeout(timeoutMs) { while (!runCatching(condition).getOrDefault(false)) delay(50) }

/**
 * Writes a 16-bit WAV: a sine tone at [freq] of [amplitude] (of full scale), or with [clickBpm] a
 * 15 ms burst of it on every beat.
 */
fun writeWav(
    file: File,
    seconds: Double,
    freq: Double = 440.0,
    amplitude: Double = 0.3,
    rate: Float = 44_100f,
    channels: Int = 2,
    clickBpm: Double? = null,
) {
    file.parentFile.mkdirs()
    // For 1.2 s at 44,100 Hz this is 52,920 frames, or 211,680 bytes in stereo.
    val frames = (seconds * rate).toInt()
    val buf = ByteBuffer.allocate(frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN)
    for (i in 0 until frames) {
        val t = i / rate.toDouble()
        // With `clickBpm` of 120 the beat period is 0.5 s, so sound plays only while t mod 0.5 is
        // under 0.015.
        val on = clickBpm == null || (t % (60.0 / clickBpm)) < 0.015
        val v = if (on) (amplitude * 32767 * sin(2 * PI * freq * t)).toInt().toShort() else 0
        repeat(channels) { buf.putShort(v) }
    }
    val format = AudioFormat(rate, 16, channels, true, false)
    AudioSystem.write(AudioInputStream(ByteArrayInputStream(buf.array()), format, frames.toLong()), AudioFileFormat.Type.WAVE, file)
}

/** The magnitude of [freq] (Goertzel) in the left channel of a 44.1 kHz stereo WAV around [atMs]. */
fun toneLevel(file: File, atMs: Long, freq: Double): Double {
    val stream = AudioSystem.getAudioInputStream(file)
    val bytes = stream.readAllBytes()
    val n = 2_205
    // The window is 2,205 samples (50 ms) centred on `atMs`; for 500 ms it starts at 22,050 −
    // 1,102 = 20,948.
    val first = (atMs * 441 / 10).toInt() - n / 2
    val coeff = 2 * cos(2 * PI * freq / 44_100)
    var s1 = 0.0
    var s2 = 0.0
    for (k in first until first + n) {
        // Each stereo 16-bit frame is 4 bytes with the left sample first, scaled to −1..1.
        val x = ByteBuffer.wrap(bytes, k * 4, 2).order(ByteOrder.LITTLE_ENDIAN).short / 32768.0
        val s0 = x + coeff * s1 - s2
        s2 = s1
        s1 = s0
    }
    // Dividing by `n` gives about half the tone's amplitude when it fits whole cycles in the
    // window; 440 Hz makes 22 in 50 ms.
    return sqrt(s1 * s1 + s2 * s2 - coeff * s1 * s2) / n
}
