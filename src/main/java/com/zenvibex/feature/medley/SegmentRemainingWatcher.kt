/*
 * Collects the player's remaining time for the current segment. Once 1 to 15000 ms remain, it
 * launches a one-time lyric preload for the next segment in the caller's scope.
 */
package com.zenvibex.feature.medley

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Watches segment remaining time to trigger preloading of the next segment's
 * lyrics (~15 seconds ahead).
 */
internal class SegmentRemainingWatcher(
    private val viewModel: MedleyEditorViewModel,
) {
    suspend fun CoroutineScope.watch() {
        viewModel.medleyPlayer.segmentRemainingMs.collect { remaining ->
            if (remaining in 1..LYRIC_PRELOAD_THRESHOLD_MS) {
                // Skips when a preview is already shown, when the current segment is the last one,
                // or when play's loop has already claimed this index.
                if (viewModel._uiState.value.nextSegmentPreview != null) return@collect

                val currentIdx = viewModel.medleyPlayer.currentSegmentIndex.value
                val segments = viewModel._uiState.value.segments
                val nextIdx = currentIdx + 1
                if (nextIdx >= segments.size) return@collect
                if (viewModel.preloadedNextIndex == nextIdx) return@collect

                viewModel.preloadedNextIndex = nextIdx
                launch { viewModel.preloadNextSegmentLyrics(nextIdx) }
            }
        }
    }
}
