/*
 * Builds a medley from songs in two stages. segmentFor makes one segment per song, cut from its
 * most repeated lyric line when smart orchestration is on and whole otherwise, then order arranges
 * the segments by energy level. Progress counts one step per song plus one for ordering, and the
 * result gets a new random id and an empty name.
 */
package com.zenvibex.core.audio.medley.scoring

import com.zenvibex.core.audio.medley.analysis.NarrativeArc
import com.zenvibex.core.data.repository.LyricRepository
import com.zenvibex.core.model.Platform
import com.zenvibex.core.model.Song
import com.zenvibex.core.model.medley.MedleySegment
import com.zenvibex.core.model.medley.MedleySequence
import com.zenvibex.core.model.medley.TransitionConfig
import com.zenvibex.core.model.medley.segmenter.SegmentType
import com.zenvibex.feature.medley.MedleyLyricTimeline
import kotlin.math.roundToLong

/**
 * Smart orchestration: one segment per song, cut around its chorus, ordered along a narrative
 * arc of energy, with transitions aligned to the beat.
 */
class MedleyOrchestrator(private val lyricRepository: LyricRepository) {

    suspend fun orchestrate(
        songs: List<Song>,
        settings: OrchestrationSettings,
        onProgress: (OrchestratorProgress) -> Unit,
    ): OrchestrationResult {
        val totalSteps = songs.size + 1
        val segments = songs.mapIndexed { i, song ->
            segmentFor(song, settings).also { onProgress(OrchestratorProgress(i + 1, totalSteps)) }
        }
        val ordered = order(segments, settings.preferredNarrativeArc)
        onProgress(OrchestratorProgress(totalSteps, totalSteps))
        return OrchestrationResult(MedleySequence(Platform.randomUUIDString(), "", ordered))
    }

    private suspend fun segmentFor(song: Song, settings: OrchestrationSettings): MedleySegment {
        val chorus = if (settings.smartOrchestration) findChorus(song) else null
        val defaults = TransitionConfig()
        // Milliseconds per beat: 120 BPM gives 500; an unknown tempo (0) leaves the transition as
        // it is.
        val beatMs = if (song.bpm > 0f) 60_000.0 / song.bpm else 0.0
        val transition = if (settings.autoBpmAlign && beatMs > 0.0) {
            // The transition is rounded to whole beats, at least one: 3,000 ms at 128 BPM (468.75
            // ms a beat) is 6 beats, or 2,813 ms.
            val beats = (defaults.durationMs / beatMs).roundToLong().coerceAtLeast(1L)
            defaults.copy(durationMs = (beats * beatMs).roundToLong())
        } else {
            defaults
        }
        return MedleySegment(
            songId = song.id,
            songTitle = song.title,
            artist = song.artist,
            bpm = song.bpm,
            energyLevel = song.energyLevel,
            filePath = song.filePath,
            cutInPointMs = chorus?.first ?: 0L,
            cutOutPointMs = chorus?.let { minOf(it.first + MedleyLyricTimeline.DEFAULT_SEGMENT_DURATION_MS, song.durationMs) }
                ?: song.durationMs,
            segmentType = if (chorus != null) SegmentType.CHORUS else SegmentType.FULL,
            confidence = chorus?.second ?: 1f,
            transitionIn = transition,
        )
    }

    /** The first time of the line that comes most often (at least twice), and its share of the lines. */
    private suspend fun findChorus(song: Song): Pair<Long, Float>? {
        // No lyric file, an empty one or a read failure all mean no chorus.
        val lines = lyricRepository.loadLyric(song.id, song.filePath).getOrNull()?.lines ?: return null
        val repeats = lines.filter { it.text.isNotBlank() }.groupBy { it.text.trim() }
        // On a tie the text heard first wins, as groupBy keeps first-seen order.
        val chorus = repeats.values.maxByOrNull { it.size }?.takeIf { it.size >= 2 } ?: return null
        val start = chorus.minOf { it.startTimeMs }
        if (start >= song.durationMs) return null
        // The share counts blank lines too: 4 repeats among 20 lines give 0.2.
        return start to chorus.size.toFloat() / lines.size
    }

    private fun order(segments: List<MedleySegment>, arc: NarrativeArc?): List<MedleySegment> = when (arc) {
        NarrativeArc.RISING -> segments.sortedBy { it.energyLevel }
        NarrativeArc.FALLING -> segments.sortedByDescending { it.energyLevel }
        NarrativeArc.PEAK_MIDDLE -> {
            // Every other song rises to the peak; the rest fall after it.
            val ascending = segments.sortedBy { it.energyLevel }
            // The count runs from the top, so the loudest always ends the rising half: energies
            // 1–5 give 1, 3, 5, 4, 2, and energies 1–4 give 2, 4, 3, 1.
            val (rising, falling) = ascending.withIndex().partition { (ascending.size - 1 - it.index) % 2 == 0 }
            rising.map { it.value } + falling.map { it.value }.reversed()
        }
        // FLAT and null keep the given order; the sorts above are stable, so equal energies keep
        // it too.
        NarrativeArc.FLAT, null -> segments
    }
}
