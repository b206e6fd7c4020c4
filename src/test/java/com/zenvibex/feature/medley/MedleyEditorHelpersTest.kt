/*
 * Runs the editor's helper classes against a live editor: a song collector that turns Song values
 * into the selector's list, a persister that writes the current state to a given folder, and the
 * null and default-preferences providers.
 */
package com.zenvibex.feature.medley

import com.zenvibex.core.audio.medley.MedleyIO
import com.zenvibex.core.model.Song
import com.zenvibex.core.model.medley.MedleySegment
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** The first commit's helper classes run against the ViewModel they were written for. */
class MedleyEditorHelpersTest : MedleyTestBase() {

    @Test
    fun `helpers fill the song list and save the medley`() = runBlocking<Unit> {
        val vm = editor()
        // Each Song is reduced to a brief that keeps its file id and title.
        MedleyEditorSongsCollector(vm).emit(listOf(Song("a.wav", "A", "X", 1_000L, 120f, 0.4f, "/m/a.wav")))
        val songs = vm.uiState.value.songs
        assertEquals(listOf("a.wav" to "A"), songs.map { it.songId to it.title })
        val state = vm.uiState.value.copy(name = "H", segments = listOf(MedleySegment(songId = "a.wav", songTitle = "A", artist = "X", bpm = 0f, energyLevel = 0f, cutInPointMs = 0, cutOutPointMs = 1_000)))

        MedleyEditorPersistCurrent(state, File(dir, "helper").path, MedleyIO(), vm).invoke(this)
        val saved = MedleyIO().loadAllSequences(File(dir, "helper")).single()
        // The file is saved under the editor's current id, with the name and segments of the state
        // that was passed in.
        assertEquals(Triple(vm.uiState.value.id, "H", state.segments), Triple(saved.id, saved.name, saved.segments))
        assertNull(MedleyEditorNullFunction().invoke())
        assertEquals(MedleyEditorPreferencesDefault().invoke(), com.zenvibex.feature.medley.preferences.MedleyUserPreferences())
    }
}
