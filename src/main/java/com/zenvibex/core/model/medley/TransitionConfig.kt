package com.zenvibex.core.model.medley

import kotlinx.serialization.Serializable

/**
 * How a segment is entered from the one before it.
 */
@Serializable
data class TransitionConfig(
    val type: TransitionType = TransitionType.CROSSFADE,
    val durationMs: Long = 3000L,
    val curve: TransitionCurve = TransitionCurve.S_CURVE,
)
