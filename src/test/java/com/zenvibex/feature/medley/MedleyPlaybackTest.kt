/*
 * Checks a medley editor's playback of three short generated songs, once to the end and once
 * stopped early. The player is a `MedleyPlayer` the test keeps, so its flows can be read beside
 * the editor's UI state. The helper builds the editor and its segments. Each test starts playback
 * on Main, waits on state flows, then checks segment order, per-segment lyrics, next-segment
 * previews, song-local positions, and the state left once playback ends or stops.
 */
package com.zenvibex.feature.medley

import com.zenvibex.core.audio.medley.MedleyPlayer
import com.zenvibex.core.audio.player.PlaybackState
import com.zenvibex.core.model.medley.TransitionType
import com.zenvibex.feature.medley.preferences.MedleyUserPreferences
import java.io.File
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MedleyPlaybackTest : MedleyTestBase() {
    /**
     * Passed to every editor built here, so the tests can read its playback state, position,
     * segment index and completion flows directly.
     */
    private val player = MedleyPlayer()

    /** Three songs of about a second, A and B with an `.lrc`, C with a cached `.qrc`, joined by cuts. */
    private suspend fun editorWithThreeSongs(): MedleyEditorViewModel {
        writeWav(File(music, "A.wav"), 1.2, freq = 440.0)
        writeWav(File(music, "B.wav"), 2.0, freq = 660.0)
        writeWav(File(music, "C.wav"), 1.2, freq = 880.0)
        File(music, "A.lrc").writeText("[00:00.10]Alpha one\n[00:00.60]Alpha two\n")
        // B has one line before the 500 ms cut-in set below and one inside its 500–1,700 ms
        // window.
        File(music, "B.lrc").writeText("[ti:B]\n[00:00.20]Before window\n[00:01.00]Beta, inside!\n")
        lyricsCache.mkdirs()
        File(lyricsCache, "C.qrc").writeText("""<QrcInfos><LyricInfo><Lyric_1 LyricContent="[300,500]Gam(300,200)ma(500,300)
"/></LyricInfo></QrcInfos>""")
        val vm = editor(player, preferences = { MedleyUserPreferences(defaultTransitionType = TransitionType.CUT) })
        vm.toggleSongSelector()
        val songs = await(vm.uiState) { it.songs.size == 3 }.songs
        // Edits wait for the first preference load, so the CUT default is in place before songs
        // are added; index 1 is B, trimmed to 500–1,700 ms of its 2 s.
        afterPreferenceLoads(1) {
            vm.addSongs(songs)
            vm.updateCutInPoint(1, 500L)
            vm.updateCutOutPoint(1, 1_700L)
        }
        return vm
    }

    @Test
    fun `play walks the segments with their lyrics and stops at the end`() = runBlocking<Unit> {
        val vm = editorWithThreeSongs()
        // Synchronized because the collectors append from Default threads while the test thread
        // reads the lists after cancelling them.
        val states = Collections.synchronizedList(mutableListOf<MedleyEditorViewModel.UiState>())
        val indices = Collections.synchronizedList(mutableListOf<Int>())
        val localMs = Collections.synchronizedList(mutableListOf<Long>())
        val watch = CoroutineScope(Dispatchers.Default)
        watch.launch { vm.uiState.collect { states += it } }
        watch.launch { player.currentSegmentIndex.collect { indices += it } }
        watch.launch { vm.songLocalPositionMs.collect { localMs += it } }

        withMain { vm.play() }
        await(vm.uiState) { it.isPlaying }
        val end = await(vm.uiState, 20_000) { !it.isPlaying }
        watch.cancel()

        // `distinct` keeps first occurrences, so repeated emissions collapse and the segments must
        // first appear in order 0, 1, 2.
        assertEquals(listOf(0, 1, 2), indices.distinct())
        val lyrics = states.mapNotNull { it.currentSegmentLyrics }.distinct()
        assertEquals(listOf(0 to "A", 1 to "B", 2 to "C"), lyrics.map { it.segmentIndex to it.songTitle })
        assertEquals(listOf("Alpha one", "Before window", "Gamma"), lyrics.map { it.lyric.lines.first().text })
        assertEquals(listOf(300L, 500L), lyrics[2].wordLines!!.single().words.map { it.startTimeMs })
        val previews = states.mapNotNull { it.nextSegmentPreview }.distinct()
        // B's preview holds only the line inside its cut window, without punctuation, and C's
        // preview has no lines.
        assertEquals(listOf(1 to listOf("Beta inside"), 2 to emptyList<String>()), previews.map { it.index to it.lyricLines })
        assertTrue(previews.last().isLastSegment)
        assertTrue(localMs.any { it in 600L..1_700L })

        // After the last segment the player is idle with completion set, and the editor has
        // cleared its lyric and preview fields.
        assertEquals(PlaybackState.IDLE, player.playbackState.value)
        assertTrue(player.completion.value)
        assertNull(end.currentSegmentLyrics)
        assertNull(end.nextSegmentPreview)
    }

    @Test
    fun `stopPlayback stops the player mid-way, and a cut point previews`() = runBlocking<Unit> {
        val vm = editorWithThreeSongs()
        withMain { vm.play() }
        await(vm.uiState) { it.currentSegmentLyrics != null }
        vm.stopPlayback()

        val stopped = vm.uiState.value
        assertFalse(stopped.isPlaying)
        assertNull(stopped.currentSegmentLyrics)
        assertEquals(PlaybackState.IDLE, player.playbackState.value)
        // Leaves time for late position updates before checking that both positions are back at 0
        // and completion stayed false.
        delay(300)
        assertEquals(0L, player.currentPositionMs.value)
        assertEquals(0L, vm.songLocalPositionMs.value)
        assertFalse(player.completion.value)

        val segment = stopped.segments[0]
        vm.previewCutPoint(0, 500L, isCutIn = true)
        val preview = await(vm.previewState) { it.isPlaying }
        assertEquals(MedleyPlayer.PreviewState(segment.id, 500L, isCutIn = true, isPlaying = true), preview)
        await(vm.previewState, 5_000) { !it.isPlaying }
    }
}
