/*
 * Turns each emitted song list into briefs through the view model's toSongBrief extension, then
 * publishes them to the UI state with the songs-loading flag cleared.
 */
package com.zenvibex.feature.medley

import com.zenvibex.core.model.Song
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class MedleyEditorSongsCollector(private val viewModel: MedleyEditorViewModel) : FlowCollector<List<Song>> {
    override suspend fun emit(value: List<Song>) {
        val songBriefs = value.map { song -> with(viewModel) { song.toSongBrief() } }
        viewModel._uiState.update { it.copy(songs = songBriefs, isLoadingSongs = false) }
    }
}
