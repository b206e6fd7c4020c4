/*
 * Holds the medley settings as one immutable value whose defaults match the fallbacks
 * MedleyPreferencesStore uses when a key is missing.
 */
package com.zenvibex.feature.medley.preferences

import com.zenvibex.core.audio.medley.analysis.NarrativeArc
import com.zenvibex.core.model.medley.TransitionType

data class MedleyUserPreferences(
    val defaultTransitionType: TransitionType = TransitionType.CROSSFADE,
    val defaultTransitionDurationMs: Long = 3000L,
    val defaultExportFormat: String = "wav",
    val autoBpmAlign: Boolean = true,
    val smartOrchestration: Boolean = true,
    val preferredNarrativeArc: NarrativeArc? = null,
)
