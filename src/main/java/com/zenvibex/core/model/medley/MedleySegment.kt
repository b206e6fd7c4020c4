package com.zenvibex.core.model.medley

import com.zenvibex.core.model.Platform
import com.zenvibex.core.model.medley.segmenter.SegmentType
import kotlinx.serialization.Serializable

/**
 * One song's part of a medley, from [cutInPointMs] to [cutOutPointMs] of the song, entered
 * through [transitionIn].
 */
@Serializable
data class MedleySegment(
    val id: String = Platform.randomUUIDString(),
    val songId: String,
    val songTitle: String,
    val artist: String,
    val bpm: Float,
    val energyLevel: Float,
    val filePath: String = "",
    val cutInPointMs: Long,
    val cutOutPointMs: Long,
    val segmentType: SegmentType = SegmentType.FULL,
    val confidence: Float = 1f,
    val transitionIn: TransitionConfig = TransitionConfig(),
)
