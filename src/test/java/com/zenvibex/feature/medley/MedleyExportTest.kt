/*
 * Checks that exporting mixes segments along the planned timeline into one WAV named after the
 * medley, that a missing source ends in an error, and that MedleyPlan places crossfades and cuts.
 * The export test builds real tone files, adds them through the song selector, then probes the
 * output at chosen times for which tone is audible.
 */
package com.zenvibex.feature.medley

import com.zenvibex.core.audio.medley.MedleyPlan
import com.zenvibex.core.model.medley.MedleySegment
import com.zenvibex.core.model.medley.MedleySequence
import com.zenvibex.core.model.medley.SongBrief
import com.zenvibex.core.model.medley.TransitionConfig
import com.zenvibex.core.model.medley.TransitionType
import com.zenvibex.feature.medley.preferences.MedleyUserPreferences
import java.io.File
import javax.sound.sampled.AudioSystem
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MedleyExportTest : MedleyTestBase() {

    @Test
    fun `export writes the crossfaded mix as a WAV named after the medley`() = runBlocking<Unit> {
        // The inputs differ in sample rate and channel count, 22.05 kHz mono and 48 kHz, yet they
        // mix into one output stream.
        writeWav(File(music, "Tone 1: A.wav"), 3.0, freq = 440.0, rate = 22_050f, channels = 1)
        writeWav(File(music, "Tone 2.wav"), 3.0, freq = 880.0, rate = 48_000f)
        val vm = editor(preferences = { MedleyUserPreferences(defaultTransitionDurationMs = 1_000L) })
        vm.toggleSongSelector()
        val songs = await(vm.uiState) { it.songs.size == 2 }.songs
        afterPreferenceLoads(1) { vm.addSongs(songs) }
        vm.updateCutInPoint(1, 500L)

        vm.export()
        assertEquals(ExportResult.Success, await(vm.exportResult) { it != null })
        assertEquals(1f, vm.uiState.value.exportProgress)
        assertFalse(vm.uiState.value.isExporting)

        // A: 0..3000 ms; B (500..3000 of its song) starts 1000 ms before A ends: 2000..4500 ms.
        val file = File(exports, "Tone 1_ A + Tone 2.wav")
        // The title's colon appears as an underscore in the file name; 4,500 ms at 44.1 frames per
        // ms is 198,450 frames.
        assertEquals(4_500L * 441 / 10, AudioSystem.getAudioInputStream(file).frameLength)
        // The mix is probed at 1 s, 2.5 s and 4 s: only A is heard, then both during the 1 s
        // crossfade, then only B.
        assertTrue(toneLevel(file, 1_000, 440.0) > 0.05 && toneLevel(file, 1_000, 880.0) < 0.01)
        assertTrue(toneLevel(file, 2_500, 440.0) > 0.02 && toneLevel(file, 2_500, 880.0) > 0.02)
        assertTrue(toneLevel(file, 4_000, 440.0) < 0.01 && toneLevel(file, 4_000, 880.0) > 0.05)
    }

    @Test
    fun `a missing file ends the export in an error`() = runBlocking<Unit> {
        val vm = editor()
        // A song whose file does not exist turns the export into an Error with a message, and the
        // busy flag is cleared.
        vm.addSongs(listOf(SongBrief("gone.wav", "Gone", "", 2_000L, 0f, 0f)))
        vm.export()
        val result = await(vm.exportResult) { it != null }
        assertTrue(result is ExportResult.Error && result.message.isNotBlank())
        assertFalse(vm.uiState.value.isExporting)
    }

    @Test
    fun `the timeline overlaps crossfades, capped by the shorter segment, and not cuts`() {
        fun seg(ms: Long, type: TransitionType, fade: Long) = MedleySegment(
            songId = "s", songTitle = "S", artist = "", bpm = 0f, energyLevel = 0f, cutInPointMs = 1_000, cutOutPointMs = 1_000 + ms,
            transitionIn = TransitionConfig(type, fade),
        )
        val plan = MedleyPlan.of(
            MedleySequence("p", "P", listOf(
                seg(10_000, TransitionType.CROSSFADE, 3_000), // the first has no overlap
                seg(2_000, TransitionType.CROSSFADE, 3_000), // capped by its own 2 s
                seg(5_000, TransitionType.CUT, 3_000),
                seg(4_000, TransitionType.CROSSFADE, 1_000),
            ))
        )
        // The second segment asks for a 3 s fade but lasts 2 s, so it starts at 8 s; the CUT
        // starts right at 10 s; the last one overlaps by 1 s, running from 14 s to 18 s.
        assertEquals(listOf(0L to 10_000L, 8_000L to 10_000L, 10_000L to 15_000L, 14_000L to 18_000L), plan.plans.map { it.startMs to it.endMs })
        assertEquals(18_000L, plan.totalDurationMs)
        // Plans keep the song-local cut-in of 1 s, not the segment's timeline start.
        assertEquals(1_000L, plan.plans[1].cutInPoint.ms)
    }
}
