/*
 * Checks the medley list against real .medley files. Empty medleys that still carry a default name
 * are hidden and deleted, while others are kept and unreadable files are skipped. Creating and
 * deleting update the list at once and the files later, and changes made while the list is still
 * loading survive that load.
 */
package com.zenvibex.feature.medley

import com.zenvibex.core.audio.medley.MedleyIO
import com.zenvibex.core.model.medley.MedleySegment
import com.zenvibex.core.model.medley.MedleySequence
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MedleyListViewModelTest : MedleyTestBase() {
    private val io = MedleyIO()
    private val segment = MedleySegment(songId = "a.wav", songTitle = "A", artist = "", bpm = 0f, energyLevel = 0f, cutInPointMs = 0, cutOutPointMs = 1000)

    @Test
    fun `list hides and deletes empty placeholders and keeps the rest`() = runBlocking<Unit> {
        io.export(MedleySequence("p1", "新串烧", emptyList()), File(medleys, "p1.medley"))
        io.export(MedleySequence("p2", "未命名串烧", emptyList()), File(medleys, "p2.medley"))
        io.export(MedleySequence("empty", "Road trip", emptyList()), File(medleys, "empty.medley"))
        io.export(MedleySequence("full", "新串烧", listOf(segment)), File(medleys, "full.medley"))
        File(medleys, "broken.medley").writeText("{ not json")

        val vm = MedleyListViewModel(medleys.path, io).kept()
        val state = await(vm.uiState) { !it.isLoading && it.sequences.isNotEmpty() }

        // The empty medley with a user's name and the filled one with a default name both stay;
        // the broken file is skipped.
        assertEquals(listOf("empty", "full"), state.sequences.map { it.id })
        assertEquals(listOf(segment), state.sequences[1].segments)
        assertFalse(File(medleys, "p1.medley").exists())
        assertFalse(File(medleys, "p2.medley").exists())
        assertTrue(File(medleys, "empty.medley").exists())
    }

    @Test
    fun `create shows a new empty sequence and writes its file, delete removes both`() = runBlocking<Unit> {
        val kept = MedleySequence("kept", "Kept", listOf(segment))
        io.saveSequence(kept, medleys)
        val vm = MedleyListViewModel(medleys.path, io).kept()
        await(vm.uiState) { it.sequences.isNotEmpty() }

        val created = vm.createNewSequence("Road trip")
        // The new medley is appended to the shown list at once, while its file appears later.
        assertEquals(listOf(kept, created), vm.uiState.value.sequences)
        assertTrue(created.segments.isEmpty())
        val file = File(medleys, "${created.id}.medley")
        eventually { created in io.loadAllSequences(medleys) }

        vm.deleteSequence(created.id)
        // Deleting removes the entry at once; the file goes afterwards.
        assertEquals(listOf(kept), vm.uiState.value.sequences)
        eventually { !file.exists() }
    }

    @Test
    fun `a create and a delete made while the list loads stay after it`() = runBlocking<Unit> {
        val kept = MedleySequence("kept", "Kept", listOf(segment))
        io.saveSequence(kept, medleys)
        io.saveSequence(MedleySequence("old", "Old", listOf(segment)), medleys)
        val vm = withMain { MedleyListViewModel(medleys.path, io).kept() }
        // The load has gone to read the files; they are read, and the list changes, before it comes back.
        val created = withMain {
            Thread.sleep(300)
            vm.deleteSequence("old")
            vm.createNewSequence("Road trip")
        }
        val state = await(vm.uiState) { !it.isLoading }
        // The finished load would otherwise have replaced the list with the files it read, which
        // still included old and lacked the new medley.
        assertEquals(listOf(kept, created), state.sequences)
    }
}
