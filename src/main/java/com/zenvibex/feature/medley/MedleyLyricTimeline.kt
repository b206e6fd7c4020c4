/*
 * Places medley segments end to end on one global timeline and converts a global position into a
 * position within the segment's song, measured from each segment's cut points.
 */
package com.zenvibex.feature.medley

import com.zenvibex.core.model.medley.MedleySegment

object MedleyLyricTimeline {

    const val DEFAULT_SEGMENT_DURATION_MS = 30_000L

    fun segmentDurationMs(segment: MedleySegment): Long {
        // A cut-out point at or before the cut-in point, such as 0 and 0, gives a 30-second
        // default length.
        return if (segment.cutOutPointMs > segment.cutInPointMs) {
            segment.cutOutPointMs - segment.cutInPointMs
        } else {
            DEFAULT_SEGMENT_DURATION_MS
        }
    }

    fun segmentStartMs(segments: List<MedleySegment>, index: Int): Long {
        // Passing the list size returns the total length of all segments.
        if (index <= 0 || index > segments.size) return 0L
        var start = 0L
        for (i in 0 until index) {
            start += segmentDurationMs(segments[i])
        }
        return start
    }

    fun toSongLocalMs(segments: List<MedleySegment>, index: Int, globalMs: Long): Long {
        if (segments.isEmpty() || index !in segments.indices) return 0L
        val segment = segments[index]
        val segmentStart = segmentStartMs(segments, index)
        val localOffset = globalMs - segmentStart
        // Example: for a segment starting at global 30000 with cut-in 10000, global 35000 maps to
        // 15000.
        return (segment.cutInPointMs + localOffset).coerceAtLeast(0L)
    }
}
