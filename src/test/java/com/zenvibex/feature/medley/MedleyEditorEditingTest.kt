/*
 * Checks the editor's editing calls: adding songs with the stored transition, reordering and
 * removing segments, the automatic name, per-segment and preset transitions, cut-point clamping,
 * and clearing. Edits are asserted right after each call because they change uiState at once; only
 * the autosave and a reopen are awaited, since both go through the medleys folder.
 */
package com.zenvibex.feature.medley

import com.zenvibex.core.audio.medley.MedleyIO
import com.zenvibex.core.model.medley.MedleySegment
import com.zenvibex.core.model.medley.MedleySequence
import com.zenvibex.core.model.medley.SongBrief
import com.zenvibex.core.model.medley.TransitionConfig
import com.zenvibex.core.model.medley.TransitionCurve
import com.zenvibex.core.model.medley.TransitionPreset
import com.zenvibex.core.model.medley.TransitionType
import com.zenvibex.feature.medley.preferences.MedleyUserPreferences
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MedleyEditorEditingTest : MedleyTestBase() {
    /**
     * The song id is the title plus .wav; every song is 120 BPM with energy 0.5 and lasts 60 s
     * unless a duration is given.
     */
    private fun brief(title: String, durationMs: Long = 60_000L) =
        SongBrief("$title.wav", title, "Artist", durationMs, 120f, 0.5f)

    private val titles get() = { vm: MedleyEditorViewModel -> vm.uiState.value.segments.map { it.songTitle } }

    @Test
    fun `addSongs takes the stored transition, auto-names, autosaves and reopens`() = runBlocking<Unit> {
        // The stored preference is a 2 s CUT; its curve is not given, so it stays at the S_CURVE
        // default.
        val vm = editor(preferences = { MedleyUserPreferences(defaultTransitionType = TransitionType.CUT, defaultTransitionDurationMs = 2000L) })
        afterPreferenceLoads(1) { vm.addSongs(listOf(brief("Alpha"), brief("Beta"))) }

        val state = vm.uiState.value
        assertEquals("Alpha + Beta", state.name)
        assertTrue(state.isAutoNamed)
        // A newly added song is cut at its whole length, from 0 to its 60 s duration.
        assertEquals(listOf(0L to 60_000L, 0L to 60_000L), state.segments.map { it.cutInPointMs to it.cutOutPointMs })
        assertTrue(state.segments.all { it.transitionIn == TransitionConfig(TransitionType.CUT, 2000L, TransitionCurve.S_CURVE) })

        // A non-empty id is awaited as the sign that the autosave has run; the folder then holds
        // exactly this one medley.
        val saved = await(vm.uiState) { it.id.isNotEmpty() }
        val file = File(medleys, "${saved.id}.medley")
        assertEquals(listOf(MedleySequence(saved.id, "Alpha + Beta", saved.segments)), MedleyIO().loadAllSequences(medleys))

        // A second editor reading the same folder gets the same segments and the auto-named flag,
        // so the flag survives the file.
        val reopened = editor()
        reopened.loadSequence(saved.id)
        val loaded = await(reopened.uiState) { it.id == saved.id }
        assertEquals(saved.segments, loaded.segments)
        assertTrue(loaded.isAutoNamed)
        assertTrue(file.isFile)
    }

    @Test
    fun `arranging moves and removes segments and the auto name follows`() = runBlocking<Unit> {
        val vm = editor()
        vm.addSongs(listOf(brief("A"), brief("B"), brief("C")))
        // Moving index 0 to 2 takes A out and puts it last: B, C, A.
        vm.moveSegment(0, 2)
        assertEquals(listOf("B", "C", "A"), titles(vm))
        assertEquals("B + C + A", vm.uiState.value.name)
        // moveSegmentUp(2) gives B, A, C; moving the last segment down and moving index 0 to 5
        // both point past the end and change nothing.
        vm.moveSegmentUp(2)
        vm.moveSegmentDown(2)
        vm.moveSegment(0, 5)
        assertEquals(listOf("B", "A", "C"), titles(vm))
        vm.moveSegmentDown(0)
        assertEquals(listOf("A", "B", "C"), titles(vm))
        // Removing the middle segment renames the medley, because its name is still automatic.
        vm.removeSegment(1)
        assertEquals("A + C", vm.uiState.value.name)
    }

    @Test
    fun `the auto name dedupes titles, shortens past three, and a user's name stays`() = runBlocking<Unit> {
        val vm = editor()
        vm.addSongs(listOf("A", "B", "A", "C", "D").map { brief(it) })
        // The duplicate A counts once, so there are four distinct titles; the first three are
        // named, followed by that count.
        assertEquals("A + B + C 等 4 首", vm.uiState.value.name)

        val named = MedleySequence("mine", "My mix", listOf(MedleySegment(songId = "x", songTitle = "X", artist = "", bpm = 0f, energyLevel = 0f, cutInPointMs = 0, cutOutPointMs = 1)))
        MedleyIO().saveSequence(named, medleys)
        val other = editor()
        other.loadSequence("mine")
        await(other.uiState) { it.id == "mine" }
        // A medley with a user's name keeps that name when songs are added and stays marked as not
        // auto-named.
        withMain { other.addSongs(listOf(brief("Y"))) }
        assertEquals("My mix", other.uiState.value.name)
        assertFalse(other.uiState.value.isAutoNamed)
    }

    @Test
    fun `transitions and presets`() = runBlocking<Unit> {
        val vm = editor()
        vm.addSongs(listOf(brief("A"), brief("B")))
        // Only segment 1's type changes; segment 0 keeps the CROSSFADE default.
        vm.updateTransition(1, TransitionType.CUT)
        assertEquals(listOf(TransitionType.CROSSFADE, TransitionType.CUT), vm.uiState.value.segments.map { it.transitionIn.type })

        val preset = TransitionPreset("柔和", TransitionConfig(TransitionType.CROSSFADE, 5000L, TransitionCurve.LINEAR))
        // A preset becomes the selected preset and also overwrites every segment's transition.
        vm.applyPreset(preset)
        assertEquals(preset, vm.uiState.value.selectedPreset)
        assertTrue(vm.uiState.value.segments.all { it.transitionIn == preset.defaultTransition })
    }

    @Test
    fun `cut points are clamped so that 0 lte cut-in lt cut-out`() = runBlocking<Unit> {
        val vm = editor()
        vm.addSongs(listOf(brief("A", durationMs = 10_000L)))
        val seg = { vm.uiState.value.segments[0].let { it.cutInPointMs to it.cutOutPointMs } }
        vm.updateCutInPoint(0, 12_000L)
        // With a 10 s song, a cut-in past the end is pulled back to 9,999, one below the cut-out,
        // and a negative cut-in becomes 0.
        assertEquals(9_999L to 10_000L, seg())
        vm.updateCutInPoint(0, -5L)
        assertEquals(0L to 10_000L, seg())
        vm.updateCutInPoint(0, 5_000L)
        vm.updateCutOutPoint(0, 3_000L)
        // A cut-out before the cut-in becomes the cut-in plus one, 5,001; a cut-out beyond the
        // song's 10 s is kept, so the song's duration does not bound it.
        assertEquals(5_000L to 5_001L, seg())
        vm.updateCutOutPoint(0, 90_000L)
        assertEquals(5_000L to 90_000L, seg())
    }

    @Test
    fun `startNew and reset clear the editor`() = runBlocking<Unit> {
        val vm = editor()
        vm.addSongs(listOf(brief("A")))
        await(vm.uiState) { it.id.isNotEmpty() }
        // startNew empties the segments and drops the id, the name and the auto-name flag.
        vm.startNew()
        val fresh = vm.uiState.value
        assertEquals("" to MedleyEditorViewModel.DEFAULT_SEQUENCE_NAME, fresh.id to fresh.name)
        assertTrue(fresh.segments.isEmpty())
        assertFalse(fresh.isAutoNamed)

        vm.addSongs(listOf(brief("B")))
        await(vm.uiState) { it.id.isNotEmpty() }
        vm.applyPreset(TransitionPreset("p", TransitionConfig()))
        vm.reset()
        // reset goes further than startNew: the whole state, selected preset included, equals a
        // fresh UiState, and the orchestration result is cleared.
        assertEquals(MedleyEditorViewModel.UiState(), vm.uiState.value)
        assertNull(vm.orchestrationResult.value)
    }
}
