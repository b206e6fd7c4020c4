/*
 * Tracks each playback position from the player, turning it into a 0–1 progress fraction and a
 * position inside the current song for the lyrics.
 */
package com.zenvibex.feature.medley

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

class MedleyEditorPositionCollection(private val viewModel: MedleyEditorViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.medleyPlayer.currentPositionMs.collect { pos ->
            val total = viewModel.medleyPlayer.totalDurationMs.value
            // A zero or negative total skips the progress update and avoids dividing by zero; for
            // example, 30000 ms of 120000 gives 0.25, and coerceIn keeps any overshoot at 1.
            if (total > 0L) {
                viewModel._uiState.update {
                    it.copy(playProgress = (pos.toFloat() / total).coerceIn(0f, 1f))
                }
            }
            // Map the medley position to the position inside the current song for the lyrics.
            viewModel._songLocalPositionMs.value = MedleyLyricTimeline.toSongLocalMs(
                viewModel._uiState.value.segments,
                viewModel.medleyPlayer.currentSegmentIndex.value,
                pos
            )
        }
    }
}
