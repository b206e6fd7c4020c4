package com.zenvibex.feature.medley

import com.zenvibex.core.audio.medley.MedleyIO
import com.zenvibex.core.model.medley.MedleySequence
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

class MedleyEditorPersistCurrent(
    private val state: MedleyEditorViewModel.UiState,
    private val dir: String,
    private val io: MedleyIO,
    private val viewModel: MedleyEditorViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // A medley without an id gets a fresh one, which is also stored in the UI state.
            val id = state.id.ifEmpty {
                UUID.randomUUID().toString().also { newId ->
                    viewModel._uiState.update { it.copy(id = newId) }
                }
            }
            // Built from the state passed in, so edits made after construction are not saved.
            val sequence = MedleySequence(id, state.name, state.segments)
            // Creates the directory and any missing parents before export writes "$id.medley".
            File(dir).mkdirs()
            io.export(sequence, File(dir, "$id.medley"))
        } catch (e: Exception) {
            // Persisting is best-effort; failures are ignored.
        }
    }
}
