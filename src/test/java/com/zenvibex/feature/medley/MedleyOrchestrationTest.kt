/*
 * Checks the editor's smart arrangement and the orchestrator behind it. One test stores a
 * narrative arc in real preferences, refreshes the editor, generates, and checks order, chorus
 * cuts, confidence, progress, renaming and autosave. The other calls the orchestrator directly on
 * five songs with no files, checking each arc's ordering, the beat-aligned fade length, and the
 * two-song minimum.
 */
package com.zenvibex.feature.medley

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.zenvibex.core.audio.medley.MedleyIO
import com.zenvibex.core.audio.medley.analysis.NarrativeArc
import com.zenvibex.core.audio.medley.scoring.MedleyOrchestrator
import com.zenvibex.core.audio.medley.scoring.OrchestrationSettings
import com.zenvibex.core.audio.medley.scoring.OrchestratorProgress
import com.zenvibex.core.data.repository.LyricRepository
import com.zenvibex.core.model.Song
import com.zenvibex.core.model.medley.SongBrief
import com.zenvibex.core.model.medley.segmenter.SegmentType
import com.zenvibex.feature.medley.preferences.MedleyPreferencesStore
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MedleyOrchestrationTest : MedleyTestBase() {

    @Test
    fun `generateMedley orders by the stored arc and cuts choruses from lyrics`() = runBlocking<Unit> {
        writeWav(File(music, "Loud.wav"), 4.0, amplitude = 0.5)
        writeWav(File(music, "Mid.wav"), 4.0, amplitude = 0.3)
        writeWav(File(music, "Soft.wav"), 4.0, amplitude = 0.1)
        // Loud's repeated line starts at 1 s; Mid's lyric has no song without lyrics, Soft, to
        // compare with.
        File(music, "Loud.lrc").writeText("[00:00.50]Verse\n[00:01.00]Hook!\n[00:02.50]Hook!\n")
        File(music, "Mid.lrc").writeText("[00:00.50]La\n[00:02.00]La\n[00:03.00]End\n[00:03.50]End\n[00:03.80]La\n")
        val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        val store = MedleyPreferencesStore(PreferenceDataStoreFactory.create(scope = scope) { File(dir, "medley.preferences_pb") })
        val vm = editor(preferences = store::current)
        vm.toggleSongSelector()
        val songs = await(vm.uiState) { it.songs.size == 3 }.songs
        afterPreferenceLoads(1) { vm.addSongs(songs) }
        val id = await(vm.uiState) { it.id.isNotEmpty() }.id

        store.update { it.copy(preferredNarrativeArc = NarrativeArc.RISING) }
        // The stored arc reaches the editor only after refreshPreferences, hence the second
        // preference load awaited below.
        vm.refreshPreferences()
        afterPreferenceLoads(2) { vm.generateMedley() }
        val state = await(vm.uiState) { it.isOptimized }
        await(vm.isOrchestrating) { !it }

        // RISING orders by energy from lowest to highest, so the quietest file comes first.
        assertEquals(listOf("Soft", "Mid", "Loud"), state.segments.map { it.songTitle })
        assertEquals(listOf(SegmentType.FULL, SegmentType.CHORUS, SegmentType.CHORUS), state.segments.map { it.segmentType })
        // Soft has no lyrics and stays FULL; Mid is cut in at 0.5 s and Loud at 1 s, where its
        // repeated line begins.
        assertEquals(listOf(0L to 4_000L, 500L to 4_000L, 1_000L to 4_000L), state.segments.map { it.cutInPointMs to it.cutOutPointMs })
        assertEquals(listOf(1f, 0.6f, 2f / 3), state.segments.map { it.confidence })
        assertEquals(OrchestratorProgress(4, 4), vm.orchestrationProgress.value)
        assertEquals("Soft + Mid + Loud", state.name)
        eventually { MedleyIO().loadAllSequences(medleys).single { it.id == id }.segments == state.segments }

        vm.startNew()
        // After startNew, applying the orchestration result adds nothing.
        vm.applyOrchestrationResult()
        assertTrue(vm.uiState.value.segments.isEmpty())
        scope.cancel()
    }

    @Test
    fun `arcs, beat-aligned transitions and too few songs`() = runBlocking<Unit> {
        val orchestrator = MedleyOrchestrator(LyricRepository())
        val songs = listOf(0.5f, 0.1f, 0.9f, 0.3f, 0.7f).mapIndexed { i, energy ->
            Song("s$i", "E$energy", "", 60_000L, if (i == 0) 128f else 0f, energy, File(dir, "none$i.wav").path)
        }
        suspend fun energies(arc: NarrativeArc?, align: Boolean = true) =
            orchestrator.orchestrate(songs, OrchestrationSettings(arc, align, smartOrchestration = true)) {}.sequence.segments

        assertEquals(listOf(0.9f, 0.7f, 0.5f, 0.3f, 0.1f), energies(NarrativeArc.FALLING).map { it.energyLevel })
        // From the sorted energies 0.1, 0.3, 0.5, 0.7, 0.9, every other one climbs to the 0.9 peak
        // and the rest, 0.7 and 0.3, fall after it.
        assertEquals(listOf(0.1f, 0.5f, 0.9f, 0.7f, 0.3f), energies(NarrativeArc.PEAK_MIDDLE).map { it.energyLevel })
        val asGiven = energies(null)
        assertEquals(songs.map { it.energyLevel }, asGiven.map { it.energyLevel })
        // Without an arc the given order is kept, and with no lyrics every song stays FULL at its
        // whole 60 s.
        assertTrue(asGiven.all { it.segmentType == SegmentType.FULL && it.cutOutPointMs == 60_000L })
        // 128 BPM: a beat of 468.75 ms; 3000 ms is 6.4 beats, so 6 beats. Without a beat, the default.
        assertEquals(listOf(2_813L, 3_000L), asGiven.take(2).map { it.transitionIn.durationMs })
        // With alignment off, the fade stays at 3,000 ms even for the 128 BPM song; with it on, 6
        // beats are 2,812.5 ms, rounded to 2,813.
        assertEquals(3_000L, energies(null, align = false)[0].transitionIn.durationMs)

        val vm = editor()
        vm.addSongs(listOf(SongBrief("only.wav", "Only", "", 1_000L, 0f, 0f)))
        vm.generateMedley()
        // A single song stops before arranging, with an error and no result.
        assertEquals("至少需要 2 首歌曲才能进行智能编排", vm.uiState.value.error)
        assertNull(vm.orchestrationResult.value)
    }
}
