/*
 * On every segment change, sets preloadedNextIndex to -1 and clears the song-local position and
 * the shown lyrics, then starts loading the new segment's lyrics.
 */
package com.zenvibex.feature.medley

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.update

class MedleyEditorSegmentCollection(private val viewModel: MedleyEditorViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.medleyPlayer.currentSegmentIndex.collect { index ->
            viewModel.preloadedNextIndex = -1
            viewModel._songLocalPositionMs.value = 0L
            viewModel._uiState.update { it.copy(currentSegmentLyrics = null) }
            // The load is launched so that the collector can take the next index without waiting
            // for it.
            scope.launch { viewModel.loadCurrentSegmentLyrics(index) }
        }
    }
}
