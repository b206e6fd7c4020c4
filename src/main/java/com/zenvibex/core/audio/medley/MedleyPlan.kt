/*
 * Lays the segments of a medley out on one timeline in a single pass, each start taken from the
 * previous plan's end.
 */
package com.zenvibex.core.audio.medley

import com.zenvibex.core.model.medley.MedleySequence
import com.zenvibex.core.model.medley.TransitionType

data class CutPoint(val ms: Long)

/**
 * Where one segment lies on the medley's timeline, and where it starts in its song.
 */
data class SegmentPlan(val startMs: Long, val endMs: Long, val cutInPoint: CutPoint)

/**
 * The medley's timeline: segment i lasts `cutOut - cutIn` and starts where segment i-1 ends, less
 * its overlap (a CROSSFADE's duration, at most the shorter of the two segments; a CUT's is 0).
 */
data class MedleyPlan(val plans: List<SegmentPlan>, val totalDurationMs: Long) {
    companion object {
        fun of(sequence: MedleySequence): MedleyPlan {
            val plans = mutableListOf<SegmentPlan>()
            sequence.segments.forEachIndexed { i, seg ->
                val duration = (seg.cutOutPointMs - seg.cutInPointMs).coerceAtLeast(0L)
                val prev = plans.lastOrNull()
                val overlap = if (prev == null || seg.transitionIn.type == TransitionType.CUT) {
                    0L
                } else {
                    // E.g. a 30,000 ms segment at 0, then a 20,000 ms one with a 4,000 ms
                    // crossfade: the overlap is 4,000, so the second spans 26,000–46,000 and the
                    // total is 46,000.
                    minOf(seg.transitionIn.durationMs, prev.endMs - prev.startMs, duration).coerceAtLeast(0L)
                }
                val start = (prev?.endMs ?: 0L) - overlap
                plans += SegmentPlan(start, start + duration, CutPoint(seg.cutInPointMs))
            }
            return MedleyPlan(plans, plans.lastOrNull()?.endMs ?: 0L)
        }
    }
}
