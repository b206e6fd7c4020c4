package com.zenvibex.feature.medley

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenvibex.core.audio.medley.MedleyIO
import com.zenvibex.core.model.Platform
import com.zenvibex.core.model.medley.MedleySequence
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ViewModel for the medley list screen.
 * Shows all saved sequences and allows starting a new one or deleting existing ones.
 * Empty placeholder sequences are filtered out on load and their files deleted.
 */
class MedleyListViewModel(
    private val medleyDirPath: String,
    private val medleyIO: MedleyIO
) : ViewModel() {

    data class UiState(
        val sequences: List<MedleySequence> = emptyList(),
        val isLoading: Boolean = false,
        val error: String? = null
    )

    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    private val medleyDir = File(medleyDirPath)

    /** Ids deleted from the list, so that a load that read their files before cannot bring them back. */
    private val deletedIds = mutableSetOf<String>()

    init {
        loadSequences()
    }

    fun loadSequences() {
        viewModelScope.launch {
            // Every reload clears any earlier error before it starts.
            _uiState.update { it.copy(isLoading = true, error = null) }
            val shownIds = _uiState.value.sequences.map { it.id }.toSet()
            try {
                // Loading the files and deleting placeholders both run on the IO dispatcher. The
                // state is updated afterwards on the ViewModel scope.
                val all = withContext(Dispatchers.IO) {
                    medleyIO.loadAllSequences(medleyDir)
                        .filter {
                            // Filter out zombie placeholders and auto-delete their files
                            val isPlaceholder = it.segments.isEmpty() &&
                                it.name in MedleyEditorViewModel.PLACEHOLDER_NAMES
                            // A sequence is dropped only if it has no segments and carries one of
                            // the editor's placeholder names. An empty sequence with any other
                            // name is kept.
                            if (isPlaceholder) {
                                // A failed delete is swallowed so that one stubborn file cannot
                                // abort the whole load. The placeholder is still hidden from the
                                // list.
                                runCatching { medleyIO.deleteSequence(it.id, medleyDir) }
                            }
                            !isPlaceholder
                        }
                }
                // Sequences created or deleted while the files were read stay so on top of them.
                _uiState.update { state ->
                    val loaded = all.filter { it.id !in deletedIds }
                    val created = state.sequences.filter { s -> s.id !in shownIds && loaded.none { it.id == s.id } }
                    state.copy(isLoading = false, sequences = loaded + created)
                }
            } catch (e: Exception) {
                // On failure the previous sequence list stays in place and only the error text is
                // set.
                _uiState.update { it.copy(isLoading = false, error = "加载串烧列表失败：${e.message}") }
            }
        }
    }

    /**
     * Create a new empty sequence and return it.
     */
    fun createNewSequence(name: String = MedleyEditorViewModel.DEFAULT_SEQUENCE_NAME): MedleySequence {
        val seq = MedleySequence(
            id = Platform.randomUUIDString(),
            name = name,
            segments = emptyList()
        )
        // Save the empty sequence immediately
        viewModelScope.launch {
            // The file name is the sequence id plus ".medley", so each id maps to one file.
            val file = File(medleyDir, "${seq.id}.medley")
            medleyIO.export(seq, file)
        }
        // The new sequence appears in the list before the export coroutine has written its file.
        _uiState.update { it.copy(sequences = it.sequences + seq) }
        return seq
    }

    fun deleteSequence(sequenceId: String) {
        deletedIds += sequenceId
        // The entry leaves the list first, and its file is deleted afterwards in a coroutine.
        _uiState.update { state ->
            state.copy(sequences = state.sequences.filter { it.id != sequenceId })
        }
        viewModelScope.launch {
            medleyIO.deleteSequence(sequenceId, medleyDir)
        }
    }

    fun clearError() { _uiState.update { it.copy(error = null) } }
}
