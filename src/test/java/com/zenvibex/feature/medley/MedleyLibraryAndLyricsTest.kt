/*
 * Checks how the song selector scans a music folder into briefs, with ids, artists, durations,
 * tempo and energy measured from real WAV files. It also checks the LRC and QRC lyric parsers and
 * the punctuation stripping used for display text.
 */
package com.zenvibex.feature.medley

import com.zenvibex.audio.lyric.LrcParser
import com.zenvibex.audio.lyric.LyricLine
import com.zenvibex.audio.lyric.LyricWord
import com.zenvibex.audio.lyric.QrcParser
import com.zenvibex.audio.lyric.WordLine
import com.zenvibex.audio.lyric.stripDisplayPunctuation
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MedleyLibraryAndLyricsTest : MedleyTestBase() {

    @Test
    fun `the song selector lists the library's WAV files`() = runBlocking<Unit> {
        writeWav(File(music, "Click Band - Beat.wav"), 6.0, freq = 1000.0, amplitude = 0.5, clickBpm = 120.0)
        writeWav(File(music, "Quiet.wav"), 1.5, amplitude = 0.05, rate = 22_050f, channels = 1)
        // A subfolder and an upper-case .WAV extension are both scanned, while a text file named
        // .wav is left out of the list.
        writeWav(File(music, "sub/Loud.WAV"), 2.0, amplitude = 0.6)
        File(music, "broken.wav").writeText("not audio")

        val vm = editor()
        vm.toggleSongSelector()
        val state = await(vm.uiState) { it.showSongSelector && it.songs.isNotEmpty() && !it.isLoadingSongs }
        val songs = state.songs.associateBy { it.title }

        // Ids are paths relative to the music folder.
        assertEquals(listOf("Click Band - Beat.wav", "Quiet.wav", "sub/Loud.WAV"), state.songs.map { it.songId })
        // Text before " - " in the file name becomes the artist; without it the artist is empty.
        assertEquals(listOf("Click Band", "", ""), state.songs.map { it.artist })
        assertEquals(listOf(6_000L, 1_500L, 2_000L), state.songs.map { it.durationMs })
        assertEquals(120f, songs.getValue("Beat").bpm, 3f)
        assertTrue(songs.getValue("Loud").energyLevel > 5 * songs.getValue("Quiet").energyLevel)
        // 0.6 × 0.7071 ≈ 0.42 is the RMS of a sine wave with amplitude 0.6.
        assertEquals(0.6f * 0.7071f, songs.getValue("Loud").energyLevel, 0.01f)
    }

    @Test
    fun `LRC and QRC lyrics parse, and display text loses its punctuation`() {
        val lrc = LrcParser().parse(
            """
            [ti:Song]
            [ar:Someone]
            [00:12.50][01:02.5]Chorus, again!
            [00:01.000]First line
            [00:05]Second
            """.trimIndent()
        )
        // Tag lines are dropped, a line with two timestamps appears twice, and lines are sorted by
        // time; [01:02.5] is 62,500 ms and [00:05] is 5,000 ms.
        assertEquals(
            listOf(LyricLine(1_000, "First line"), LyricLine(5_000, "Second"), LyricLine(12_500, "Chorus, again!"), LyricLine(62_500, "Chorus, again!")),
            lrc.lines,
        )

        val qrc = """<?xml version="1.0" encoding="utf-8"?>
<QrcInfos><LyricInfo LyricCount="1"><Lyric_1 LyricType="1" LyricContent="[ti:歌]
[1000,900]你好(1000,400)，世界(1400,500)
[2500,600]Hi (2500,300)&amp; bye(2800,300)
"/></LyricInfo></QrcInfos>"""
        // Word texts join into the line text, and the XML entity &amp; reads as &.
        assertEquals(listOf(LyricLine(1_000, "你好，世界"), LyricLine(2_500, "Hi & bye")), QrcParser().parse(qrc).lines)
        assertEquals(
            WordLine(2_500, 600, listOf(LyricWord("Hi ", 2_500, 300), LyricWord("& bye", 2_800, 300))),
            QrcParser().parseWordLines(qrc)[1],
        )

        // Brackets and punctuation are removed and runs of spaces shrink to one.
        assertEquals("你好世界 hello world", stripDisplayPunctuation(" 「你好，世界！」 hello,   world... "))
    }
}
