/*
 * Checks MedleyLyricTimeline's arithmetic: segment durations, where each segment starts on the
 * medley's timeline, and how a medley time maps back into a song.
 */
package com.zenvibex.feature.medley

import com.zenvibex.core.model.medley.MedleySegment
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MedleyLyricTimelineTest {
    private fun seg(cutIn: Long, cutOut: Long) =
        MedleySegment(songId = "s", songTitle = "S", artist = "", bpm = 0f, energyLevel = 0f, cutInPointMs = cutIn, cutOutPointMs = cutOut)

    @Test
    fun `durations, starts and song-local positions`() {
        val segments = listOf(seg(10_000, 40_000), seg(60_000, 80_000), seg(5_000, 5_000))
        // A zero-length segment falls back to the default duration.
        assertEquals(listOf(30_000L, 20_000L, MedleyLyricTimeline.DEFAULT_SEGMENT_DURATION_MS), segments.map(MedleyLyricTimeline::segmentDurationMs))
        // Starts add up earlier durations: 0, 30 s, 50 s, and index 3, one past the end, gives the
        // 80 s total; indices -1 and 4 give 0.
        assertEquals(listOf(0L, 0L, 30_000L, 50_000L, 80_000L, 0L), (-1..4).map { MedleyLyricTimeline.segmentStartMs(segments, it) })
        // 35 s into the medley is 5 s into segment 1, which cuts in at 60 s, giving 65 s.
        assertEquals(65_000L, MedleyLyricTimeline.toSongLocalMs(segments, 1, 35_000L))
        assertEquals(0L, MedleyLyricTimeline.toSongLocalMs(segments, 0, -20_000L))
        assertEquals(0L, MedleyLyricTimeline.toSongLocalMs(segments, 3, 35_000L))
    }
}
