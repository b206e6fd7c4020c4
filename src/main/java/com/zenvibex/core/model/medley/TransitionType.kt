package com.zenvibex.core.model.medley

/**
 * CROSSFADE overlaps two segments for the transition's duration; CUT joins them with no overlap.
 */
enum class TransitionType { CROSSFADE, CUT }
