/*
 * Runs the whole medley stack from the command line as an app would: it stores a transition
 * preference, creates an empty medley through the list, opens it in the editor, then adds every
 * library song, arranges, exports, plays and finally reloads the saved list. Each editor call only
 * starts its work, so every step waits on the editor's state flow for the field that marks it done
 * before making the next call. The settings screen and the editor's preference provider share one
 * data store, so the 2 s duration set first reaches the added segments.
 */
package com.zenvibex.example

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.zenvibex.core.audio.medley.MedleyExporter
import com.zenvibex.core.audio.medley.MedleyIO
import com.zenvibex.core.audio.medley.MedleyPlayer
import com.zenvibex.core.audio.medley.scoring.MedleyOrchestrator
import com.zenvibex.core.audio.medley.segmenter.LyricTimestampParser
import com.zenvibex.core.data.repository.LyricRepository
import com.zenvibex.core.data.repository.MusicRepository
import com.zenvibex.feature.medley.ExportResult
import com.zenvibex.feature.medley.MedleyEditorViewModel
import com.zenvibex.feature.medley.MedleyListViewModel
import com.zenvibex.feature.medley.preferences.MedleyPreferencesStore
import com.zenvibex.feature.medley.preferences.PreferenceSettingsViewModel
import java.io.File
import kotlin.math.roundToInt
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The library's example: joins the real classes as an app would, makes a medley of the songs in a
 * music folder (`.wav`, optional same-name `.lrc`), exports it, plays it and lists the medleys.
 *
 * Arguments: the music folder and a work folder (preferences, medleys and exports go there).
 */
fun main(args: Array<String>) = runBlocking {
    // Without both folders the usage line goes to stderr and the process exits with status 2;
    // status 1 is used later for an empty library.
    if (args.size < 2) {
        System.err.println("用法：MedleyExample <音乐目录> <工作目录>")
        exitProcess(2)
    }
    val musicDir = File(args[0])
    val workDir = File(args[1]).apply { mkdirs() }
    val medleysDir = File(workDir, "medleys")
    val exportDir = File(workDir, "export")
    val dataStore = PreferenceDataStoreFactory.create(scope = CoroutineScope(Dispatchers.IO + SupervisorJob())) {
        File(workDir, "medley.preferences_pb")
    }
    val medleyIO = MedleyIO()
    val lyricRepository = LyricRepository()

    val settings = PreferenceSettingsViewModel(dataStore)
    settings.updateTransitionDuration(2_000L)
    // The update is written in the background; first blocks until the settings state reports 2000
    // ms, so the editor reads the new value afterwards.
    println("偏好：" + settings.uiState.first { it.defaultTransitionDurationMs == 2_000L })

    val list = MedleyListViewModel(medleysDir.path, medleyIO)
    val created = list.createNewSequence()
    println("新建串烧：${created.name} (${created.id})")

    val editor = MedleyEditorViewModel(
        MusicRepository(musicDir), MedleyOrchestrator(lyricRepository), MedleyPlayer(), MedleyExporter(),
        lyricRepository, LyricTimestampParser(),
        exportDirProvider = { exportDir.path },
        medleysDirProvider = { medleysDir.path },
        medleyIO = medleyIO,
        medleyPreferencesProvider = MedleyPreferencesStore(dataStore)::current,
    )
    // The list writes the new medley's file in the background: open it once it is there.
    withTimeout(10_000) {
        // loadSequence is retried every 100 ms until the editor's id matches the created one;
        // after 10 s withTimeout throws and ends the run.
        while (editor.uiState.value.id != created.id) {
            editor.loadSequence(created.id)
            delay(100)
        }
    }
    println("已打开：${editor.uiState.value.name}")

    editor.toggleSongSelector()
    // Opening the selector starts the library scan; null here means no song appeared within 60 s.
    val songs = withTimeoutOrNull(60_000) { editor.uiState.first { it.songs.isNotEmpty() } }?.songs
    if (songs == null) {
        println("${musicDir.path} 中没有可用的 WAV 文件")
        exitProcess(1)
    }
    songs.forEach { println("歌曲：${it.title} / ${it.artist} ${it.durationMs} ms, ${it.bpm.roundToInt()} BPM, 能量 ${"%.2f".format(it.energyLevel)}") }
    editor.addSongs(songs)
    println("已添加：${editor.uiState.value.name}，转场 ${editor.uiState.value.segments.map { it.transitionIn.durationMs }}")

    editor.generateMedley()
    // Waits for either outcome, so a failed arrangement prints its error instead of waiting
    // forever.
    val arranged = editor.uiState.first { it.isOptimized || it.error != null }
    println("编排：" + (arranged.error ?: arranged.segments.joinToString(" → ") { "${it.songTitle} [${it.cutInPointMs}..${it.cutOutPointMs}]" }))

    editor.export()
    when (val result = editor.exportResult.first { it != null }) {
        is ExportResult.Success -> println("导出：" + exportDir.listFiles()?.maxByOrNull { it.lastModified() }?.path)
        is ExportResult.Error -> println("导出失败：${result.message}")
        // Covers the nullable type, though first has already excluded null.
        null -> Unit
    }

    editor.play()
    val segments = editor.uiState.first { it.isPlaying }.segments
    editor.uiState.takeWhile { it.isPlaying }
        .map { state ->
            val index = (state.playProgress * segments.size).roundToInt()
            // A lyric is printed only when the lyrics the editor holds belong to that same
            // segment; distinctUntilChanged prints each index and line pair once, and takeWhile
            // ends the loop when playback stops.
            index to state.currentSegmentLyrics?.takeIf { it.segmentIndex == index }?.lyric?.lines?.firstOrNull()?.text
        }
        .distinctUntilChanged()
        .collect { (index, line) -> println("播放第 ${index + 1} 段：${segments[index].songTitle}" + (line?.let { "，歌词：$it" } ?: "")) }
    println("播放结束")

    list.loadSequences()
    delay(200)
    // After a 200 ms pause, the first state that is not loading lists every saved medley with its
    // segment count.
    list.uiState.first { !it.isLoading }.sequences.forEach { println("已保存：${it.name} (${it.segments.size} 段)") }
}
