package com.zenvibex.core.audio.medley.scoring

import com.zenvibex.core.audio.medley.analysis.NarrativeArc

/**
 * What the orchestrator follows: the energy order (null is as given), beat-aligned transitions,
 * and chorus windows from lyrics.
 */
data class OrchestrationSettings(
    val preferredNarrativeArc: NarrativeArc?,
    val autoBpmAlign: Boolean,
    val smartOrchestration: Boolean,
)
