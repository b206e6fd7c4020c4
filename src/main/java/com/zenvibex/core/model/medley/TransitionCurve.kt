package com.zenvibex.core.model.medley

/**
 * The fade-in gain along a crossfade: LINEAR x, S_CURVE x²(3−2x); the outgoing segment fades out
 * along the same curve.
 */
enum class TransitionCurve { LINEAR, S_CURVE }
