package com.zenvibex.core.model

/**
 * A song of the music library.
 */
data class Song(
    val id: String,
    val title: String,
    val artist: String,
    val durationMs: Long,
    val bpm: Float,
    val energyLevel: Float,
    val filePath: String,
)
