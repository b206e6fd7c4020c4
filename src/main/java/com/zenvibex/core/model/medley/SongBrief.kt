package com.zenvibex.core.model.medley

/**
 * What the song selector shows of a song.
 */
data class SongBrief(
    val songId: String,
    val title: String,
    val artist: String,
    val durationMs: Long,
    val bpm: Float,
    val energyLevel: Float,
)
