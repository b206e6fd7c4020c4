/*
 * Drives `PreferenceSettingsViewModel` against a Preferences DataStore kept in a file in the
 * temporary folder. It checks that the UI state and a `MedleyPreferencesStore` reading that same
 * store agree. Out-of-range durations are expected to be clamped (12,000 to 8,000 ms, 200 to 1,000
 * ms), and a request for mp3 leaves the format at wav.
 */
package com.zenvibex.feature.medley.preferences

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.zenvibex.core.audio.medley.analysis.NarrativeArc
import com.zenvibex.core.model.medley.TransitionType
import com.zenvibex.feature.medley.MedleyTestBase
import com.zenvibex.feature.medley.await
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PreferenceSettingsViewModelTest : MedleyTestBase() {

    @Test
    fun `preferences are stored in the DataStore file, clamped and filtered`() = runBlocking<Unit> {
        val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        val dataStore = PreferenceDataStoreFactory.create(scope = scope) { File(dir, "medley.preferences_pb") }
        val vm = PreferenceSettingsViewModel(dataStore).kept()
        // Keeps a collector on `uiState` for the test's length.
        val shown = scope.launch { vm.uiState.collect {} }
        val store = MedleyPreferencesStore(dataStore)

        vm.updateTransitionType(TransitionType.CUT)
        vm.updateTransitionDuration(12_000L)
        vm.updateExportFormat("mp3")
        vm.updateAutoBpmAlign(false)
        vm.updateSmartOrchestration(false)
        vm.updateNarrativeArc(NarrativeArc.PEAK_MIDDLE)
        // Fields in order: transition type, duration, export format, BPM align, smart
        // orchestration, narrative arc.
        val expected = MedleyUserPreferences(TransitionType.CUT, 8_000L, "wav", false, false, NarrativeArc.PEAK_MIDDLE)
        assertEquals(expected, await(vm.uiState) { it == expected })
        // Read back through the separate store, so the value must have been written to the
        // DataStore file.
        assertEquals(expected, store.current())

        vm.updateTransitionDuration(200L)
        vm.updateNarrativeArc(null)
        val cleared = expected.copy(defaultTransitionDurationMs = 1_000L, preferredNarrativeArc = null)
        assertEquals(cleared, await(vm.uiState) { it == cleared })
        assertEquals(cleared, store.current())
        shown.cancel()
        scope.cancel()
    }
}
