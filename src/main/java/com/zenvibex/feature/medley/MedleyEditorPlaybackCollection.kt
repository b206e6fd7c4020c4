/*
 * Watches the player's playback state and, whenever it reports COMPLETED or IDLE, marks the UI as
 * not playing and resets progress to zero; other states leave the UI untouched.
 */
package com.zenvibex.feature.medley

import com.zenvibex.core.audio.player.PlaybackState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

class MedleyEditorPlaybackCollection(private val viewModel: MedleyEditorViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.medleyPlayer.playbackState.collect { state ->
            if (state == PlaybackState.COMPLETED || state == PlaybackState.IDLE) {
                viewModel._uiState.update { it.copy(isPlaying = false, playProgress = 0f) }
            }
        }
    }
}
