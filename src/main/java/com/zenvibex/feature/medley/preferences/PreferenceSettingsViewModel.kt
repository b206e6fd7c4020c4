/*
 * Exposes medley user preferences as a StateFlow and writes one-field edits back through
 * MedleyPreferencesStore. Each update launches a coroutine in viewModelScope that copies the
 * current preferences with one field changed. Duration is clamped to the store's range, and the
 * export format must be in supportedFormats before anything is written.
 */
package com.zenvibex.feature.medley.preferences

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenvibex.core.audio.medley.analysis.NarrativeArc
import com.zenvibex.core.model.medley.TransitionType
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class PreferenceSettingsViewModel(dataStore: DataStore<Preferences>) : ViewModel() {
    private val store = MedleyPreferencesStore(dataStore)

    val supportedFormats: Set<String> = setOf("wav")
    val durationRange: ClosedRange<Long> = MedleyPreferencesStore.DURATION_RANGE_MS

    /**
     * Upstream collection stops 5 seconds after the last subscriber leaves, and subscribers see a
     * default MedleyUserPreferences() until the store emits.
     */
    val uiState: StateFlow<MedleyUserPreferences> = store.preferences
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), MedleyUserPreferences())

    fun updateTransitionType(type: TransitionType) {
        viewModelScope.launch { store.update { it.copy(defaultTransitionType = type) } }
    }

    fun updateTransitionDuration(durationMs: Long) {
        // Out-of-range values are clamped rather than rejected, so a value below
        // durationRange.start is stored as start.
        val clamped = durationMs.coerceIn(durationRange.start, durationRange.endInclusive)
        viewModelScope.launch { store.update { it.copy(defaultTransitionDurationMs = clamped) } }
    }

    fun updateExportFormat(format: String) {
        // Only "wav" passes, and any other format returns without writing.
        if (format !in supportedFormats) return
        viewModelScope.launch { store.update { it.copy(defaultExportFormat = format) } }
    }

    fun updateAutoBpmAlign(enabled: Boolean) {
        viewModelScope.launch { store.update { it.copy(autoBpmAlign = enabled) } }
    }

    fun updateSmartOrchestration(enabled: Boolean) {
        viewModelScope.launch { store.update { it.copy(smartOrchestration = enabled) } }
    }

    fun updateNarrativeArc(arc: NarrativeArc?) {
        viewModelScope.launch { store.update { it.copy(preferredNarrativeArc = arc) } }
    }
}
