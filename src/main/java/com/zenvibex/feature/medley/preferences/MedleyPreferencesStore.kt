/*
 * Reads and writes medley user preferences through a preferences DataStore, mapping six typed keys
 * to and from a MedleyUserPreferences value. The preferences flow decodes each snapshot, using
 * defaults for missing keys or unparsable enum names and clamping the duration to
 * DURATION_RANGE_MS. update decodes the same way inside one edit transaction, applies the caller's
 * transform and writes all six keys back, so both decode paths must stay in step.
 */
package com.zenvibex.feature.medley.preferences

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

import com.zenvibex.core.audio.medley.analysis.NarrativeArc
import com.zenvibex.core.model.medley.TransitionType

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Persisted medley user preferences with typed access.
 */
class MedleyPreferencesStore(
    private val dataStore: DataStore<Preferences>,
) {

    /**
     * Emits a new value on each DataStore change; an unknown transition name falls back to
     * CROSSFADE instead of failing the flow.
     */
    val preferences: Flow<MedleyUserPreferences> = dataStore.data.map { prefs ->
        val transitionType = prefs[DEFAULT_TRANSITION_TYPE]
            ?.let { runCatching { TransitionType.valueOf(it) }.getOrNull() }
            ?: TransitionType.CROSSFADE
        // Duration is stored as a Float, truncated to Long and then clamped: a missing key gives
        // 3000, a stored 9500f reads as 8000 and 250f reads as 1000.
        val rawDuration = (prefs[DEFAULT_TRANSITION_DURATION] ?: 3000f).toLong()
        MedleyUserPreferences(
            defaultTransitionType = transitionType,
            defaultTransitionDurationMs = rawDuration.coerceIn(DURATION_RANGE_MS.start, DURATION_RANGE_MS.endInclusive),
            defaultExportFormat = prefs[DEFAULT_EXPORT_FORMAT] ?: "wav",
            autoBpmAlign = prefs[AUTO_BPM_ALIGN] ?: true,
            smartOrchestration = prefs[SMART_ORCHESTRATION] ?: true,
            preferredNarrativeArc = prefs[PREFERRED_NARRATIVE_ARC]
                ?.let { runCatching { NarrativeArc.valueOf(it) }.getOrNull() },
        )
    }

    /**
     * Returns only the first emitted snapshot.
     */
    suspend fun current(): MedleyUserPreferences = preferences.first()

    suspend fun update(transform: (MedleyUserPreferences) -> MedleyUserPreferences) {
        dataStore.edit { prefs ->
            val current = MedleyUserPreferences(
                defaultTransitionType = prefs[DEFAULT_TRANSITION_TYPE]
                    ?.let { runCatching { TransitionType.valueOf(it) }.getOrNull() }
                    ?: TransitionType.CROSSFADE,
                defaultTransitionDurationMs = (prefs[DEFAULT_TRANSITION_DURATION] ?: 3000f).toLong()
                    .coerceIn(DURATION_RANGE_MS.start, DURATION_RANGE_MS.endInclusive),
                defaultExportFormat = prefs[DEFAULT_EXPORT_FORMAT] ?: "wav",
                autoBpmAlign = prefs[AUTO_BPM_ALIGN] ?: true,
                smartOrchestration = prefs[SMART_ORCHESTRATION] ?: true,
                preferredNarrativeArc = prefs[PREFERRED_NARRATIVE_ARC]
                    ?.let { runCatching { NarrativeArc.valueOf(it) }.getOrNull() },
            )
            // The transform sees clamped values, but its result is written unclamped, so a 500 ms
            // duration is stored as 500f and reads back as 1000.
            val updated = transform(current)
            prefs[DEFAULT_TRANSITION_TYPE] = updated.defaultTransitionType.name
            prefs[DEFAULT_TRANSITION_DURATION] = updated.defaultTransitionDurationMs.toFloat()
            prefs[DEFAULT_EXPORT_FORMAT] = updated.defaultExportFormat
            prefs[AUTO_BPM_ALIGN] = updated.autoBpmAlign
            prefs[SMART_ORCHESTRATION] = updated.smartOrchestration
            // A null arc is written as an empty string rather than removing the key; on read it
            // becomes null again whenever valueOf rejects the stored name.
            prefs[PREFERRED_NARRATIVE_ARC] = updated.preferredNarrativeArc?.name ?: ""
        }
    }

    companion object {
        private val DEFAULT_TRANSITION_TYPE = stringPreferencesKey("default_transition_type")
        private val DEFAULT_TRANSITION_DURATION = floatPreferencesKey("default_transition_duration")
        private val DEFAULT_EXPORT_FORMAT = stringPreferencesKey("default_export_format")
        private val AUTO_BPM_ALIGN = booleanPreferencesKey("auto_bpm_align")
        private val SMART_ORCHESTRATION = booleanPreferencesKey("smart_orchestration")
        private val PREFERRED_NARRATIVE_ARC = stringPreferencesKey("preferred_narrative_arc")

        /**
         * Inclusive bounds applied on read, not on write.
         */
        val DURATION_RANGE_MS: ClosedRange<Long> = 1000L..8000L
    }
}
