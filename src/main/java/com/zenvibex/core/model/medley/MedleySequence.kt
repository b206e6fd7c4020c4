package com.zenvibex.core.model.medley

import kotlinx.serialization.Serializable

/**
 * A medley: its segments play in order, each joined to the one before by its transition.
 */
@Serializable
data class MedleySequence(
    val id: String,
    val name: String,
    val segments: List<MedleySegment>,
)
