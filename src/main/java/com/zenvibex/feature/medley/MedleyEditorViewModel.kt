/*
 * Keeps the medley editor's state in one StateFlow of UiState and runs editing, saving, playback,
 * lyric previews, export and orchestration from it. Edits such as addSongs, removeSegment and
 * moveSegment rewrite the segment list, then call persistCurrent. persistCurrent saves the
 * sequence in the background and assigns an id on the first save. play and export both refill each
 * segment's file path from the music repository before they pass a MedleySequence to the player or
 * exporter. play then starts child coroutines that keep progress and lyric fields in step with the
 * player while isPlaying stays true. User preferences are cached in currentPreferences and read
 * synchronously by addSongs, export and startOrchestration.
 */
package com.zenvibex.feature.medley

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenvibex.audio.lyric.LrcParser
import com.zenvibex.audio.lyric.QrcParser
import com.zenvibex.audio.lyric.stripDisplayPunctuation
import com.zenvibex.core.audio.medley.MedleyExporter
import com.zenvibex.core.audio.medley.MedleyIO
import com.zenvibex.core.audio.medley.MedleyPlayer
import com.zenvibex.core.audio.medley.scoring.MedleyOrchestrator
import com.zenvibex.core.audio.medley.scoring.OrchestrationResult
import com.zenvibex.core.audio.medley.scoring.OrchestrationSettings
import com.zenvibex.core.audio.medley.scoring.OrchestratorProgress
import com.zenvibex.core.audio.medley.segmenter.LyricTimestampParser
import com.zenvibex.core.common.AppLogger
import com.zenvibex.core.common.LogCategory
import com.zenvibex.core.data.repository.LyricRepository
import com.zenvibex.core.data.repository.MusicRepository
import com.zenvibex.core.model.Song
import com.zenvibex.core.model.medley.MedleySegment
import com.zenvibex.core.model.medley.MedleySequence
import com.zenvibex.core.model.medley.SongBrief
import com.zenvibex.core.model.medley.TransitionConfig
import com.zenvibex.core.model.medley.TransitionCurve
import com.zenvibex.core.model.medley.TransitionPreset
import com.zenvibex.core.model.medley.TransitionType
import com.zenvibex.feature.medley.preferences.MedleyUserPreferences
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

const val MAX_MEDLEY_SONGS = 10
/**
 * Remaining-time window in milliseconds that SegmentRemainingWatcher checks. With 15_000, the next
 * segment's lyrics are preloaded once 15 s or less of the current segment remain.
 */
const val LYRIC_PRELOAD_THRESHOLD_MS = 15_000L
const val LYRIC_SHOW_CARD_THRESHOLD_MS = 10_000L
/**
 * Preview length passed to previewSegment, so each cut-point preview plays for 5 s from the chosen
 * point.
 */
const val CUT_POINT_PREVIEW_DURATION_MS = 5_000L

/**
 * 串烧编辑器 ViewModel
 *
 * 管理串烧编辑器的 UI 状态，包括歌曲选择、片段排列、转场配置、预设应用和播放控制。
 *
 * ## 职责
 *
 * - 歌曲选择与片段添加/移除/重排
 * - 转场类型配置与预设应用
 * - 播放控制
 * - 导出流程管理
 *
 * ## 数据流
 *
 * ```
 * MusicRepository → loadSongs() → songs 列表
 * addSongs() → segments 更新
 * play() → isPlaying + playProgress 更新
 * export() → isExporting + exportProgress 更新
 * ```
 *
 * @property musicRepository 音乐仓库，提供歌曲数据
 * @property orchestrator 串烧编排器，提供智能编排能力
 * @property medleyPlayer 串烧音频播放器
 */
class MedleyEditorViewModel(
    private val musicRepository: MusicRepository,
    private val orchestrator: MedleyOrchestrator,
    internal val medleyPlayer: MedleyPlayer,
    /** 串烧导出器。 */
    private val medleyExporter: MedleyExporter,
    /** 歌词仓库，用于串烧进行中展示下一段歌词预览 */
    private val lyricRepository: LyricRepository,
    /** LRC 时间戳解析器 */
    private val lyricTimestampParser: LyricTimestampParser,
    /** 歌词缓存目录（.qrc 所在目录）。测试可注入临时路径。 */
    private val lyricsCacheDirProvider: () -> String = {
        File(System.getProperty("user.home") ?: ".", ".zenvibex/lyrics").absolutePath
    },
    /** 导出目录。测试可注入临时路径。 */
    private val exportDirProvider: () -> String = {
        System.getProperty("java.io.tmpdir") ?: "/tmp"
    },
    /** 编排算法运行调度器。测试可替换为 unconfined。 */
    private val orchestrationDispatcher: CoroutineDispatcher = Dispatchers.Default,
    /** 串烧序列存储目录；null 表示不持久化。测试可注入临时目录。 */
    private val medleysDirProvider: () -> String? = { null },
    /** 串烧序列持久化；null 表示不持久化。 */
    private val medleyIO: MedleyIO? = null,
    /** 串烧序列文件异步 IO 调度器。测试可替换为 unconfined。 */
    private val sequenceIoDispatcher: CoroutineDispatcher = Dispatchers.IO,
    /**
     * 串烧用户偏好提供者。
     *
     * VM 在构造时异步加载一次缓存到 [currentPreferences]，`addSongs` 使用缓存值注入
     * [com.zenvibex.core.model.medley.TransitionConfig] 默认值，避免每次调用都触发协程切换。
     *
     * 测试可注入 `{ MedleyUserPreferences() }`。
     */
    private val medleyPreferencesProvider: suspend () -> MedleyUserPreferences = { MedleyUserPreferences() }
) : ViewModel() {

    /**
     * UI 状态数据模型
     */
    data class UiState(
        /** 当前串烧序列 ID。 */
        val id: String = "",
        val name: String = "未命名串烧",
        val segments: List<MedleySegment> = emptyList(),
        val isPlaying: Boolean = false,
        val isExporting: Boolean = false,
        val playProgress: Float = 0f,
        val exportProgress: Float = 0f,
        val selectedPreset: TransitionPreset? = null,
        val showSongSelector: Boolean = false,
        val songs: List<SongBrief> = emptyList(),
        val isLoadingSongs: Boolean = false,
        val error: String? = null,
        // 智能编排相关
        val userSettings: MedleyUserSettings = MedleyUserSettings(),
        val showAdvancedSettings: Boolean = false,
        val isOptimized: Boolean = false,
        // 串烧进行中显示下一段歌词预览
        val nextSegmentPreview: NextSegmentPreview? = null,
        // 即将开口歌词是否展开
        val isUpcomingLyricExpanded: Boolean = false,
        // 当前正在播放片段的歌词
        val currentSegmentLyrics: MedleySegmentLyrics? = null,
        /** 名称是否自动派生自 segments（true 时 segments 变化自动重算 name）。 */
        val isAutoNamed: Boolean = false,
    )

    // This is internal so SegmentRemainingWatcher can read segments and nextSegmentPreview
    // directly. Changes go through update, which applies each lambda atomically to the latest
    // state.
    internal val _uiState = MutableStateFlow(UiState())

    /**
     * 用户偏好缓存。VM 初始化时异步装载一次，`addSongs` 构造默认
     * [com.zenvibex.core.model.medley.TransitionConfig] 时取本字段。变更偏好需
     * 调用 [refreshPreferences] 触发重加载。
     */
    private var currentPreferences: MedleyUserPreferences = MedleyUserPreferences()

    init {
        // 加载用户偏好（默认值 fallback 不阻塞 UI 渲染）
        viewModelScope.launch {
            // Until the provider returns, currentPreferences keeps the default
            // MedleyUserPreferences(). An addSongs call made before then builds transitions from
            // those defaults.
            currentPreferences = medleyPreferencesProvider()
        }
    }

    /**
     * 重新加载用户偏好。外部模块在偏好变更后调用。
     */
    fun refreshPreferences() {
        viewModelScope.launch {
            // The reload runs in a new coroutine, so a read of currentPreferences right after this
            // call can still return the old values.
            currentPreferences = medleyPreferencesProvider()
        }
    }

    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    /** 编排结果流 */
    private val _orchestrationResult = MutableStateFlow<OrchestrationResult?>(null)
    // Holds null until an orchestration finishes. startOrchestration and clearOrchestrationResult
    // set it back to null.
    val orchestrationResult: StateFlow<OrchestrationResult?> = _orchestrationResult.asStateFlow()

    /** 编排进度流 */
    private val _orchestrationProgress = MutableStateFlow<OrchestratorProgress?>(null)
    // Filled by the orchestrator's onProgress callback and cleared when a new orchestration
    // starts.
    val orchestrationProgress: StateFlow<OrchestratorProgress?> = _orchestrationProgress.asStateFlow()

    /** 当前段剩余毫秒流 */
    val segmentRemainingMs: StateFlow<Long> = medleyPlayer.segmentRemainingMs

    /** 当前片段内的歌曲本地播放位置（毫秒，0 起）。 */
    internal val _songLocalPositionMs = MutableStateFlow(0L)
    // Written every 200 ms by play's first child coroutine. stopPlayback and reset set it back to
    // 0.
    val songLocalPositionMs: StateFlow<Long> = _songLocalPositionMs.asStateFlow()

    /** LRC 解析器（懒加载） */
    private val lrcParser: LrcParser by lazy { LrcParser() }

    /** QRC 解析器（懒加载） */
    private val qrcParser: QrcParser by lazy { QrcParser() }

    /** 切点预览播放状态流。 */
    val previewState: StateFlow<MedleyPlayer.PreviewState> = medleyPlayer.previewState

    /** 已预加载的下一段索引（避免重复加载，停止播放后重置） */
    @Volatile
    internal var preloadedNextIndex: Int = -1

    /** 编排中状态（单独流，方便 UI 独立控制） */
    private val _isOrchestrating = MutableStateFlow(false)
    // True from the start of startOrchestration until its finally block runs;
    // clearOrchestrationResult also sets it to false.
    val isOrchestrating: StateFlow<Boolean> = _isOrchestrating.asStateFlow()

    /** 导出结果流（供外部观察导出完成/失败事件） */
    private val _exportResult = MutableStateFlow<ExportResult?>(null)
    // export sets this to null when it starts and fills it with Success or Error when it ends.
    // clearExportResult clears it after the UI has consumed it.
    val exportResult: StateFlow<ExportResult?> = _exportResult.asStateFlow()

    /**
     * 加载歌曲列表
     */
    fun loadSongs() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingSongs = true, error = null) }
            try {
                // The collect keeps running while the repository flow emits, and each emission
                // replaces songs. Only an exception thrown from the flow reaches the catch and
                // sets error.
                musicRepository.getAllSongs().collect { allSongs ->
                    val songs = allSongs.map { it.toSongBrief() }
                    _uiState.update {
                        it.copy(
                            songs = songs,
                            isLoadingSongs = false
                        )
                    }
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isLoadingSongs = false,
                        error = "加载歌曲列表失败：${e.message}"
                    )
                }
            }
        }
    }

    /**
     * 切换歌曲选择器显示状态
     */
    fun toggleSongSelector() {
        _uiState.update { it.copy(showSongSelector = !it.showSongSelector) }
        // 显示选择器时自动加载歌曲列表
        if (_uiState.value.showSongSelector && _uiState.value.songs.isEmpty()) {
            loadSongs()
        }
    }

    /**
     * 添加歌曲到串烧列表
     *
     * 将选中的歌曲转换为片段并追加到列表。
     * 默认转场的类型与时长取自用户偏好。
     *
     * @param songs 要添加的歌曲列表
     */
    fun addSongs(songs: List<SongBrief>) {
        // Each new segment covers the whole song, with cut-in 0 and cut-out at durationMs. Its
        // transition takes type and duration from the cached preferences and always uses the S
        // curve.
        val newSegments = songs.map { song ->
            MedleySegment(
                songId = song.songId,
                songTitle = song.title,
                artist = song.artist,
                bpm = song.bpm,
                energyLevel = song.energyLevel,
                cutInPointMs = 0L,
                cutOutPointMs = song.durationMs,
                // 默认转场取自用户偏好
                transitionIn = TransitionConfig(
                    type = currentPreferences.defaultTransitionType,
                    durationMs = currentPreferences.defaultTransitionDurationMs,
                    curve = TransitionCurve.S_CURVE
                )
            )
        }

        _uiState.update { state ->
            val updatedSegments = state.segments + newSegments
            // 名称仍是占位名或已处于自动命名时，按所有歌名派生名称；
            // 否则保留用户的名称。后续增删段通过 [recomputeAutoName] 同步。
            val willAutoName = state.isAutoNamed || state.name in PLACEHOLDER_NAMES
            // Example: the initial name is in PLACEHOLDER_NAMES, so adding songs A and B produces
            // "A + B" and sets isAutoNamed. Later edits then keep renaming the sequence.
            val newName = if (willAutoName) {
                buildAutoName(updatedSegments.map { it.songTitle })
            } else {
                state.name
            }
            state.copy(
                name = newName,
                segments = updatedSegments,
                showSongSelector = false,
                isAutoNamed = willAutoName,
            )
        }
        // Called after update, so the save reads the state that already contains the new segments.
        persistCurrent()
    }

    /**
     * 自动名称派生。
     *
     * 规则（歌名去重、去空后）：
     * - 0 首：[DEFAULT_SEQUENCE_NAME]
     * - 1~[AUTO_NAME_FULL_LIMIT] 首：全部歌名按 " + " 拼接
     * - >[AUTO_NAME_FULL_LIMIT] 首：前 3 首 + " 等 N 首"
     */
    private fun buildAutoName(titles: List<String>): String {
        // Titles are deduplicated before they are counted. Example: [A, B, A, "", C, D] becomes
        // [A, B, C, D]; 4 is more than 3, so the name is "A + B + C 等 4 首". The count is of
        // distinct non-empty titles, not of segments.
        val cleaned = titles.distinct().filter { it.isNotEmpty() }
        if (cleaned.isEmpty()) return DEFAULT_SEQUENCE_NAME
        return if (cleaned.size <= AUTO_NAME_FULL_LIMIT) {
            cleaned.joinToString(" + ")
        } else {
            cleaned.take(AUTO_NAME_FULL_LIMIT).joinToString(" + ") + " 等 ${cleaned.size} 首"
        }
    }

    /** 重新计算名称（仅当 isAutoNamed = true 时生效；手动命名后不再覆盖用户输入）。 */
    private fun recomputeAutoName() {
        _uiState.update { state ->
            if (!state.isAutoNamed) return@update state
            state.copy(name = buildAutoName(state.segments.map { it.songTitle }))
        }
        persistCurrent()
    }

    /**
     * 把当前 UiState 持久化到串烧序列目录。
     *
     * 策略：
     * - 首次保存时分配 UUID，后续追加/编辑/删除共用同一个 id 覆盖落盘。
     * - 段为空时不保存（避免保存空串烧文件）。
     * - 未配置目录或 [medleyIO] 时跳过。
     * - 失败仅打印日志，不影响主链路。
     */
    private fun persistCurrent() {
        // Any of these early returns skips the save without logging.
        val dir = medleysDirProvider() ?: return
        val io = medleyIO ?: return
        val state = _uiState.value
        if (state.segments.isEmpty()) return
        // state is read before the launch, so the coroutine saves the snapshot taken at call time.
        // Later edits trigger their own saves.
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                // An unsaved sequence gets a new UUID here. The id is written back to the state
                // only after saveSequence succeeds.
                val id = state.id.ifEmpty { UUID.randomUUID().toString() }
                val seq = MedleySequence(
                    id = id,
                    name = state.name,
                    segments = state.segments,
                )
                io.saveSequence(seq, File(dir))
                if (state.id.isEmpty()) {
                    _uiState.update { it.copy(id = id) }
                }
                AppLogger.d(
                    category = LogCategory.MEDLEY,
                    tag = "MedleyEditorViewModel",
                    message = "串烧自动保存 id=$id segments=${state.segments.size}",
                )
            }.onFailure { e ->
                AppLogger.e(
                    category = LogCategory.MEDLEY,
                    tag = "MedleyEditorViewModel",
                    message = "串烧自动保存失败（忽略）",
                    throwable = e,
                )
            }
        }
    }

    /**
     * 开始新串烧 —— 丢弃当前 state，回到初始空态。
     */
    fun startNew() {
        // Does nothing when the editor is already blank and unsaved. Otherwise the name becomes
        // DEFAULT_SEQUENCE_NAME, which is in PLACEHOLDER_NAMES, so the next addSongs turns
        // auto-naming back on.
        if (_uiState.value.id.isEmpty() && _uiState.value.segments.isEmpty()) return
        _uiState.update {
            it.copy(
                id = "",
                name = DEFAULT_SEQUENCE_NAME,
                segments = emptyList(),
                selectedPreset = null,
                isOptimized = false,
                nextSegmentPreview = null,
                currentSegmentLyrics = null,
                isAutoNamed = false,
            )
        }
        // Clears the previous orchestration result so it cannot be applied to the new, empty
        // sequence.
        _orchestrationResult.value = null
    }

    /**
     * 根据 id 加载已有串烧到编辑器。
     *
     * 通过 [sequenceIoDispatcher] 读取序列文件；未找到或读取失败时静默忽略。
     */
    fun loadSequence(sequenceId: String) {
        if (sequenceId.isEmpty()) return
        // The sequence already open is not reloaded, which keeps any unsaved in-memory edits.
        if (_uiState.value.id == sequenceId) return
        val dir = medleysDirProvider() ?: return
        val io = medleyIO ?: return
        viewModelScope.launch(sequenceIoDispatcher) {
            val seq = runCatching {
                // Reads every stored sequence and picks the first with a matching id. Any
                // exception is turned into null, and the coroutine then ends without changing
                // state.
                io.loadAllSequences(File(dir)).firstOrNull { it.id == sequenceId }
            }.getOrNull() ?: return@launch
            // Auto-naming resumes only if the stored name equals what buildAutoName would produce.
            // Example: a sequence of A and B saved as "A + B" loads with isAutoNamed true.
            val autoGeneratedName = buildAutoName(seq.segments.map { it.songTitle })
            _uiState.update {
                it.copy(
                    id = seq.id,
                    name = seq.name,
                    segments = seq.segments,
                    isAutoNamed = (seq.name == autoGeneratedName),
                )
            }
        }
    }

    /**
     * 移除片段
     *
     * @param index 片段索引
     */
    fun removeSegment(index: Int) {
        _uiState.update { state ->
            val updatedSegments = state.segments.toMutableList().apply {
                // removeAt needs index to be inside the current segment list.
                removeAt(index)
            }
            state.copy(segments = updatedSegments)
        }
        // Renames the sequence if it is auto-named, then saves.
        recomputeAutoName()
    }

    /**
     * 重新排序片段
     *
     * @param fromIndex 原位置
     * @param toIndex 目标位置
     */
    fun moveSegment(fromIndex: Int, toIndex: Int) {
        if (fromIndex == toIndex) return

        // The list is copied from the current value and written back whole, so the move is
        // computed from the snapshot at call time.
        val updatedSegments = _uiState.value.segments.toMutableList()
        if (fromIndex !in updatedSegments.indices || toIndex !in updatedSegments.indices) return
        val item = updatedSegments.removeAt(fromIndex)
        // Example: [A, B, C] moved from 0 to 2 first becomes [B, C] after removeAt, then [B, C, A]
        // after add at 2.
        updatedSegments.add(toIndex, item)
        _uiState.update { state ->
            state.copy(segments = updatedSegments)
        }
        recomputeAutoName()
    }

    /**
     * 向上移动片段
     */
    fun moveSegmentUp(index: Int) {
        if (index > 0) {
            // At index 0 the call is a no-op.
            moveSegment(index, index - 1)
        }
    }

    /**
     * 向下移动片段
     */
    fun moveSegmentDown(index: Int) {
        if (index < _uiState.value.segments.size - 1) {
            // On the last segment the call is a no-op.
            moveSegment(index, index + 1)
        }
    }

    /**
     * 更新转场类型
     *
     * @param index 片段索引
     * @param type 转场类型
     */
    fun updateTransition(index: Int, type: TransitionType) {
        _uiState.update { state ->
            val updatedSegments = state.segments.mapIndexed { i, segment ->
                if (i == index) {
                    // Only the type changes; duration and curve stay as they were. An index that
                    // matches no segment leaves the list unchanged.
                    segment.copy(
                        transitionIn = segment.transitionIn.copy(type = type)
                    )
                } else {
                    segment
                }
            }
            state.copy(segments = updatedSegments)
        }
    }

    /**
     * 修改段切入点（ms）。约束：cutIn >= 0 且 cutIn < cutOut。
     *
     * 越界时在 VM 内部 clamp，不抛。
     */
    fun updateCutInPoint(index: Int, cutInMs: Long) {
        val current = _uiState.value.segments
        if (index !in current.indices) return
        val seg = current[index]
        val clamped = cutInMs.coerceAtLeast(0L).let {
            // Example: with cutOut 60000, a request of 70000 becomes 59999 and a request of -5
            // becomes 0. If cutOut is 0, the result is also 0.
            if (it >= seg.cutOutPointMs) (seg.cutOutPointMs - 1L).coerceAtLeast(0L) else it
        }
        _uiState.update { state ->
            val updated = state.segments.mapIndexed { i, s ->
                if (i == index) s.copy(cutInPointMs = clamped) else s
            }
            state.copy(segments = updated)
        }
    }

    /**
     * 修改段切出点（ms）。约束：cutOut > cutIn。
     */
    fun updateCutOutPoint(index: Int, cutOutMs: Long) {
        val current = _uiState.value.segments
        if (index !in current.indices) return
        val seg = current[index]
        // Example: with cutIn 30000, a request of 20000 becomes 30001. No upper limit is applied.
        val clamped = if (cutOutMs <= seg.cutInPointMs) seg.cutInPointMs + 1L else cutOutMs
        _uiState.update { state ->
            val updated = state.segments.mapIndexed { i, s ->
                if (i == index) s.copy(cutOutPointMs = clamped) else s
            }
            state.copy(segments = updated)
        }
    }

    /**
     * 预览切点：从 [cutPointMs]（不小于 0）起播放 5 秒，[isCutIn] 标记预览的是切入点还是切出点。
     *
     * 独立于 [play] 流程；正在播放串烧时先停止播放。
     */
    fun previewCutPoint(segmentIndex: Int, cutPointMs: Long, isCutIn: Boolean) {
        val current = _uiState.value.segments
        if (segmentIndex !in current.indices) return
        val seg = current[segmentIndex]
        // Returns silently when the segment has no file path. play is what fills filePath from the
        // repository.
        if (seg.filePath.isBlank()) return
        // 先停当前真实播放，再起预览
        if (_uiState.value.isPlaying) {
            stopPlayback()
        }
        viewModelScope.launch(Dispatchers.IO) {
            // The start position is clamped to at least 0. The raw cutPointMs, the segment id and
            // isCutIn are passed along separately.
            medleyPlayer.previewSegment(
                seg.filePath,
                cutPointMs.coerceAtLeast(0L),
                CUT_POINT_PREVIEW_DURATION_MS,
                seg.id,
                cutPointMs,
                isCutIn,
            )
        }
    }

    /** 停止预览。 */
    fun stopPreview() {
        // Runs on the IO dispatcher like the preview start, so this method returns without
        // waiting.
        viewModelScope.launch(Dispatchers.IO) { medleyPlayer.stopPreview() }
    }

    /**
     * 应用转场预设
     *
     * 将预设的转场配置应用到所有片段。
     *
     * @param preset 转场预设
     */
    fun applyPreset(preset: TransitionPreset) {
        // Every segment's type, duration and curve are replaced. Segments added later still take
        // their defaults from preferences, not from the preset.
        _uiState.update { state ->
            val updatedSegments = state.segments.map { segment ->
                segment.copy(
                    transitionIn = segment.transitionIn.copy(
                        type = preset.defaultTransition.type,
                        durationMs = preset.defaultTransition.durationMs,
                        curve = preset.defaultTransition.curve
                    )
                )
            }
            state.copy(
                selectedPreset = preset,
                segments = updatedSegments
            )
        }
    }

    /**
     * 播放串烧
     *
     * 用曲库中的文件路径补全片段，准备 [com.zenvibex.core.audio.medley.MedleyPlayer] 并开始播放，
     * 同时启动 4 个观察播放状态的子任务。
     */
    fun play() {
        val currentState = _uiState.value
        if (currentState.segments.isEmpty()) return

        // isPlaying is set before the coroutine starts, so the polling loops launched below see
        // true on their first check.
        _uiState.update { it.copy(isPlaying = true, playProgress = 0f) }
        viewModelScope.launch {
            val segments = _uiState.value.segments
            // Matches segments to songs by id. A segment whose song is not in the repository keeps
            // its existing filePath.
            val enriched = getSongsFromSegments(segments)
                .let { songs ->
                    val byId = songs.associateBy { it.id }
                    segments.map { seg ->
                        seg.copy(filePath = byId[seg.songId]?.filePath ?: seg.filePath)
                    }
                }
            // The enriched segments are written back so later lyric loading and cut-point previews
            // can find the audio files.
            _uiState.update { it.copy(segments = enriched) }

            // An unsaved sequence gets a fresh UUID for this playback only; it is not stored in
            // the state.
            val sequence = MedleySequence(
                id = _uiState.value.id.ifEmpty { UUID.randomUUID().toString() },
                name = _uiState.value.name,
                segments = enriched,
            )
            // prepare must run before play so the player has the sequence and its plan.
            medleyPlayer.prepare(sequence)
            medleyPlayer.play()

            // 子任务 1：推算当前歌曲内的播放位置
            launch {
                while (_uiState.value.isPlaying) {
                    val absoluteMs = medleyPlayer.currentMs
                    val idx = medleyPlayer.currentSegmentIndex.value
                    val plan = medleyPlayer.plan.value
                    // Converts the medley position to a position inside the song. Example: plan
                    // startMs 120000, cut-in 30000 and currentMs 125000 give 125000 − 120000 +
                    // 30000 = 35000. Without a plan entry, the absolute position is used.
                    val localMs = plan?.plans?.getOrNull(idx)?.let { planItem ->
                        (absoluteMs - planItem.startMs + planItem.cutInPoint.ms).coerceAtLeast(0L)
                    } ?: absoluteMs
                    _songLocalPositionMs.value = localMs
                    delay(200)
                }
            }

            // 子任务 2：currentSegmentIndex 变化 → 更新进度 + 加载当前段歌词
            launch {
                // Starting at -1 makes the first observed index count as a change, so the first
                // segment's lyrics load at once.
                var lastIdx = -1
                while (_uiState.value.isPlaying) {
                    val idx = medleyPlayer.currentSegmentIndex.value
                    if (idx != lastIdx) {
                        lastIdx = idx
                        // Progress is the segment index over the segment count. Example: index 2
                        // of 4 gives 0.5. coerceAtLeast(1) prevents division by zero.
                        _uiState.update { it.copy(playProgress = idx.toFloat() / _uiState.value.segments.size.coerceAtLeast(1)) }
                        // 当前段歌词加载失败不阻断 UI
                        loadCurrentSegmentLyrics(idx)
                    }
                    delay(100)
                }
            }

            // 子任务 3：预加载下一段歌词（每段只加载一次）
            launch {
                while (_uiState.value.isPlaying) {
                    val nextIdx = medleyPlayer.currentSegmentIndex.value + 1
                    // preloadedNextIndex is shared with SegmentRemainingWatcher. Whichever side
                    // claims an index first does the preload, so each next segment loads once.
                    if (nextIdx != preloadedNextIndex) {
                        preloadedNextIndex = nextIdx
                        // When nextIdx equals the segment count, the current segment is the last
                        // one and the preview is cleared.
                        if (nextIdx < _uiState.value.segments.size) {
                            preloadNextSegmentLyrics(nextIdx)
                        } else {
                            // 已是最后一段
                            _uiState.update { it.copy(nextSegmentPreview = null) }
                        }
                    }
                    delay(100)
                }
            }

            // 子任务 4：completion → stopPlayback
            launch {
                // stopPlayback sets isPlaying to false, which ends the three polling loops at
                // their next check.
                medleyPlayer.completion.collect { completed ->
                    if (completed) {
                        stopPlayback()
                    }
                }
            }
        }
    }

    /**
     * 预加载下一段歌词，写入 [UiState.nextSegmentPreview]。
     *
     * @param nextIdx 下一段索引
     */
    internal suspend fun preloadNextSegmentLyrics(nextIdx: Int) {
        val segs = _uiState.value.segments
        // Returns without changing the preview when nextIdx is past the end.
        if (nextIdx >= segs.size) return
        val nextSeg = segs[nextIdx]
        try {
            // A failed load becomes null. The preview is then still published, but with an empty
            // text list.
            val result = lyricRepository.loadLyric(nextSeg.songId, nextSeg.filePath).getOrNull()
            // 再次检查 current 是否仍是 nextIdx-1（防过期覆盖）
            if (medleyPlayer.currentSegmentIndex.value + 1 != nextIdx) return
            val lines = result?.lines ?: emptyList()
            // 优先取切入点到切出点窗口内的歌词；窗口内为空时退回全曲前 3 句
            val inWindow = lines
                .filter { it.startTimeMs in nextSeg.cutInPointMs..nextSeg.cutOutPointMs }
                .map { stripDisplayPunctuation(it.text) }
                .filter { it.isNotBlank() }
            val previewTexts = if (inWindow.isNotEmpty()) {
                inWindow
            } else {
                lines.take(3)
                    .map { stripDisplayPunctuation(it.text) }
                    .filter { it.isNotBlank() }
            }
            // The final argument marks whether the previewed segment is the last in the sequence.
            val preview = NextSegmentPreview(
                nextIdx,
                nextSeg.songTitle,
                nextSeg.artist,
                nextSeg.segmentType,
                nextSeg.cutInPointMs,
                nextSeg.cutOutPointMs,
                previewTexts,
                nextSeg.confidence,
                nextIdx == segs.size - 1,
            )
            _uiState.update { it.copy(nextSegmentPreview = preview) }
        } catch (_: Exception) {
            // 歌词预加载失败不处理，不阻断 UI
        }
    }

    /**
     * 加载当前正在播放片段的歌词。
     *
     * 在 [kotlinx.coroutines.Dispatchers.IO] 上读取歌词，再更新 [UiState.currentSegmentLyrics]；
     * 播放已切到其他段时丢弃结果。
     */
    internal suspend fun loadCurrentSegmentLyrics(index: Int) {
        val segs = _uiState.value.segments
        // An out-of-range index clears the current lyrics instead of leaving the previous
        // segment's lyrics on screen.
        if (index !in segs.indices) {
            _uiState.update { it.copy(currentSegmentLyrics = null) }
            return
        }
        val seg = segs[index]
        // loadLyricsForSegment reads files synchronously, so it runs on the IO dispatcher.
        val lyrics = withContext(Dispatchers.IO) {
            loadLyricsForSegment(seg)
        }
        // 播放已切段则丢弃结果
        if (medleyPlayer.currentSegmentIndex.value != index) return
        // loadLyricsForSegment always puts segmentIndex 0, so the real index and title are filled
        // in here.
        _uiState.update { it.copy(currentSegmentLyrics = lyrics?.copy(segmentIndex = index, songTitle = seg.songTitle)) }
    }

    /**
     * 同步读取某个片段对应歌曲的 LRC（或 QRC）歌词。
     *
     * 优先读 sibling .lrc；找不到尝试 lyricsCacheDirProvider() 下的 .qrc。两者都缺则返回 null。
     * 解析失败不抛异常，返回 null。
     */
    private fun loadLyricsForSegment(seg: MedleySegment): MedleySegmentLyrics? {
        if (seg.filePath.isBlank()) return null
        // Example: "/music/song.mp3" looks for "/music/song.lrc" first, then for "song.qrc" in the
        // lyrics cache directory.
        val audioFile = File(seg.filePath)
        // sibling .lrc
        val lrcFile = audioFile.parentFile?.let { File(it, audioFile.nameWithoutExtension + ".lrc") }
            ?: File(audioFile.nameWithoutExtension + ".lrc")
        if (lrcFile.isFile) {
            // A read error, a parse error or an empty result falls through to the .qrc lookup.
            val parsed = runCatching { lrcParser.parse(lrcFile.readText(Charsets.UTF_8)) }.getOrNull()
            if (parsed != null && parsed.lines.isNotEmpty()) {
                return MedleySegmentLyrics(segmentIndex = 0, songTitle = seg.songTitle, lyric = parsed, wordLines = null)
            }
        }
        // 缓存 .qrc
        val qrcFile = File(lyricsCacheDirProvider(), audioFile.nameWithoutExtension + ".qrc")
        if (qrcFile.isFile) {
            val parsed = runCatching {
                val rawXml = qrcFile.readText(Charsets.UTF_8)
                val lyric = qrcParser.parse(rawXml)
                // Word-level lines are parsed from the same raw text only when the line-level
                // parse returns lines.
                if (lyric.lines.isEmpty()) null else lyric to qrcParser.parseWordLines(rawXml)
            }.getOrNull()
            if (parsed != null) {
                val (lyric, wordLines) = parsed
                return MedleySegmentLyrics(segmentIndex = 0, songTitle = seg.songTitle, lyric = lyric, wordLines = wordLines)
            }
        }
        return null
    }

    /**
     * 展开即将开口歌词预览
     */
    fun expandUpcomingLyric() {
        _uiState.update { it.copy(isUpcomingLyricExpanded = true) }
    }

    /**
     * 收起即将开口歌词预览
     */
    fun collapseUpcomingLyric() {
        _uiState.update { it.copy(isUpcomingLyricExpanded = false) }
    }

    /**
     * 停止播放串烧
     *
     * 停止播放器并清空播放相关状态。
     */
    fun stopPlayback() {
        // Resetting the claimed index lets the next play preload lyrics again from the start.
        preloadedNextIndex = -1
        medleyPlayer.stop()
        _songLocalPositionMs.value = 0L
        _uiState.update {
            it.copy(
                isPlaying = false,
                playProgress = 0f,
                nextSegmentPreview = null,
                isUpcomingLyricExpanded = false,
                currentSegmentLyrics = null,
            )
        }
    }

    /**
     * 导出串烧。
     * 写入导出目录下的 {name}.ext，格式优先取用户偏好，不支持时回退 wav。
     * 名称经 [sanitizedFileName] 规范化，避免文件系统拒绝。
     */
    fun export() {
        val currentState = _uiState.value
        if (currentState.segments.isEmpty()) return

        // Clearing exportResult at the start means observers only see the outcome of this run.
        _uiState.update { it.copy(isExporting = true, exportProgress = 0f) }
        _exportResult.value = null

        viewModelScope.launch {
            try {
                val segments = _uiState.value.segments
                // Uses the same filePath enrichment as play, but the enriched segments are not
                // written back to the state.
                val enrichedSegments = getSongsFromSegments(segments)
                    .let { songs ->
                        val byId = songs.associateBy { it.id }
                        segments.map { seg ->
                            seg.copy(filePath = byId[seg.songId]?.filePath ?: seg.filePath)
                        }
                    }
                val sequence = MedleySequence(
                    id = _uiState.value.id.ifEmpty { UUID.randomUUID().toString() },
                    name = _uiState.value.name,
                    segments = enrichedSegments,
                )
                // 按用户偏好选择导出格式，回退 wav
                val preferredFormat = currentPreferences.defaultExportFormat
                // Example: if the preferred format is not supported by the exporter, the file is
                // written as .wav.
                val format = if (medleyExporter.isFormatSupported(preferredFormat)) preferredFormat else "wav"
                val exportDir = getExportDir()
                // 文件名：<导出目录>/<name>.<ext>，name 为空时用 id
                val baseName = sequence.name.ifEmpty { sequence.id }
                // Example: the name "A/B: Live." becomes "A_B_ Live", giving "A_B_ Live.wav" in
                // the export directory.
                val outputFile = File(exportDir, "${sanitizedFileName(baseName)}.$format")
                // The progress callback writes each value into exportProgress as the exporter
                // reports it.
                val result = medleyExporter.export(
                    sequence = sequence,
                    outputFile = outputFile,
                    format = format,
                ) { progress ->
                    _uiState.update { it.copy(exportProgress = progress) }
                }
                // A Result failure and a thrown exception both end in the same state: isExporting
                // false and progress 0, with an Error result.
                result.onSuccess {
                    _uiState.update { it.copy(isExporting = false, exportProgress = 1f) }
                    _exportResult.value = ExportResult.Success
                }.onFailure { exception ->
                    _uiState.update { it.copy(isExporting = false, exportProgress = 0f) }
                    _exportResult.value = ExportResult.Error(exception.message ?: "导出失败")
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(isExporting = false, exportProgress = 0f) }
                _exportResult.value = ExportResult.Error(e.message ?: "未知错误")
            }
        }
    }

    /**
     * 获取串烧导出目录（由 [exportDirProvider] 提供）。
     */
    private fun getExportDir(): String = exportDirProvider()

    /** 清除导出结果（UI 消费后清场）。 */
    fun clearExportResult() {
        _exportResult.value = null
    }

    /**
     * 重置状态
     *
     * 清空所有片段，恢复到初始状态。
     */
    fun reset() {
        preloadedNextIndex = -1
        medleyPlayer.stop()
        _songLocalPositionMs.value = 0L
        _uiState.update {
            // Replaces the whole state, including the loaded song list, user settings and id.
            // Orchestration flows are left untouched.
            UiState()
        }
    }

    /**
     * 清除错误信息
     */
    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }

    /**
     * 切换高级配置面板显示状态
     */
    fun toggleAdvancedSettings() {
        _uiState.update { it.copy(showAdvancedSettings = !it.showAdvancedSettings) }
    }

    /**
     * 更新用户配置（保存到 ViewModel + 按需触发智能编排）
     *
     * 用户确认高级配置后调用，保存选择并触发智能编排。
     *
     * @param settings 用户配置选择
     */
    fun updateUserSettings(settings: MedleyUserSettings) {
        _uiState.update { it.copy(userSettings = settings) }
        // 用户配置确认后，如果 autoOptimize=true 且已有至少 2 首歌曲，自动触发智能编排
        if (settings.autoOptimize && _uiState.value.segments.size >= 2) {
            startOrchestration()
        }
    }

    /**
     * 触发智能编排
     */
    fun generateMedley() {
        startOrchestration()
    }

    /**
     * 启动智能编排流程
     *
     * 将当前片段列表中的歌曲信息提取为 Song 对象，调用编排算法。
     * 编排过程中更新进度状态，完成后更新编辑器中的片段列表。
     */
    fun startOrchestration() {
        val currentSegments = _uiState.value.segments
        // With fewer than two segments, the method reports an error and leaves the orchestration
        // flows unchanged.
        if (currentSegments.size < 2) {
            _uiState.update { it.copy(error = "至少需要 2 首歌曲才能进行智能编排") }
            return
        }

        // These flows are reset before the launch, so the UI shows the busy state and drops the
        // old result straight away.
        _isOrchestrating.value = true
        _orchestrationResult.value = null
        _orchestrationProgress.value = null
        _uiState.update { it.copy(error = null) }

        // 读取用户偏好作为算法输入
        val prefs = currentPreferences
        val narrativeArc = prefs.preferredNarrativeArc
        val autoBpmAlign = prefs.autoBpmAlign
        val smartOrchestration = prefs.smartOrchestration

        viewModelScope.launch(orchestrationDispatcher) {
            try {
                // 从片段中提取歌曲信息构建 Song 列表
                val songs = getSongsFromSegments(currentSegments)

                // 构建编排设置
                val settings = OrchestrationSettings(
                    preferredNarrativeArc = narrativeArc,
                    autoBpmAlign = autoBpmAlign,
                    smartOrchestration = smartOrchestration,
                )

                // 调用编排算法
                val result = orchestrator.orchestrate(
                    songs = songs,
                    settings = settings,
                    onProgress = { progress ->
                        _orchestrationProgress.value = progress
                    },
                )

                // The result is kept for applyOrchestrationResult and is also written straight
                // into the editor below.
                _orchestrationResult.value = result
                // 结果直接写回编辑器状态；自动命名时同步名称。
                _uiState.update { state ->
                    val updatedName = if (state.isAutoNamed) {
                        buildAutoName(result.sequence.segments.map { it.songTitle })
                    } else {
                        state.name
                    }
                    state.copy(
                        name = updatedName,
                        segments = result.sequence.segments,
                        isOptimized = true,
                    )
                }
                // Runs after the update, so the orchestrated segments and name are what gets
                // saved.
                persistCurrent()
            } catch (e: Exception) {
                _uiState.update { state ->
                    state.copy(error = "智能编排失败：${e.message}")
                }
            } finally {
                // Runs on success and on failure, so the busy flag is always cleared.
                _isOrchestrating.value = false
            }
        }
    }

    /**
     * 清除编排结果和进度
     */
    fun clearOrchestrationResult() {
        // Clears all three orchestration flows together.
        _orchestrationResult.value = null
        _orchestrationProgress.value = null
        _isOrchestrating.value = false
    }

    /**
     * 接受编排结果
     *
     * 将编排算法生成的序列片段应用到当前编辑器，然后清除编排结果。
     */
    fun applyOrchestrationResult() {
        val result = _orchestrationResult.value ?: return
        // Only the segments are replaced; the name, isOptimized and saved file are left as they
        // are.
        _uiState.update { state ->
            state.copy(segments = result.sequence.segments)
        }
        clearOrchestrationResult()
    }

    /**
     * 模拟播放进度
     */
    private suspend fun simulatePlayback() {
        // Fifty steps of 200 ms take about 10 s. Progress moves by 1/50 each step, and the loop
        // stops early once isPlaying is false.
        val totalSteps = 50
        for (step in 1..totalSteps) {
            if (!_uiState.value.isPlaying) break

            delay(200)
            _uiState.update { state ->
                state.copy(playProgress = step.toFloat() / totalSteps)
            }
        }

        // Whether the loop ends early or completes, playback state returns to stopped with zero
        // progress.
        _uiState.update {
            it.copy(isPlaying = false, playProgress = 0f)
        }
    }

    /**
     * 模拟导出进度
     */
    private suspend fun simulateExport() {
        // Twenty steps of 300 ms take about 6 s. Example: step 0 sets progress to (0 + 1) / 20 =
        // 0.05.
        val totalSteps = 20
        repeat(totalSteps) { step ->
            delay(300)
            _uiState.update { state ->
                state.copy(exportProgress = (step + 1).toFloat() / totalSteps)
            }
        }

        _uiState.update {
            it.copy(isExporting = false, exportProgress = 1f)
        }
    }

    /**
     * 将 Song 转换为 SongBrief
     */
    internal fun Song.toSongBrief(): SongBrief {
        return SongBrief(
            songId = id,
            title = title,
            artist = artist,
            durationMs = durationMs,
            bpm = bpm,
            energyLevel = energyLevel
        )
    }

    /**
     * 根据当前片段列表获取关联的 Song 对象
     *
     * 从曲库重新加载完整歌曲信息，找不到的片段被跳过。
     *
     * @param segments 当前片段列表
     * @return 对应的 Song 列表
     */
    private suspend fun getSongsFromSegments(segments: List<MedleySegment>): List<Song> {
        // Takes only the repository's first emission, so the lookup uses a single snapshot of the
        // library.
        val allSongs = musicRepository.getAllSongs().first()
        val songMap = allSongs.associateBy { it.id }
        // Keeps segment order. Two segments with the same songId produce two entries.
        return segments.mapNotNull { segment ->
            songMap[segment.songId]
        }
    }

    companion object {
        /** 新串烧的默认名称（占位）。 */
        const val DEFAULT_SEQUENCE_NAME = "新串烧"

        /** 自动名称模板：歌名 ≤N 首时全量拼接，超过则取前 N 首 + "等 N 首"。 */
        const val AUTO_NAME_FULL_LIMIT = 3

        /** 视为占位/初始名称，用户尚未手动重命名。 */
        val PLACEHOLDER_NAMES = setOf(DEFAULT_SEQUENCE_NAME, "未命名串烧")
    }

    /** 文件名安全化：替换 Windows/Unix 非法字符；空名兜底 "medley"。 */
    private fun sanitizedFileName(name: String): String {
        // Replaces backslash, slash, colon, asterisk, question mark, double quote, angle brackets
        // and pipe with an underscore.
        val replaced = name.replace(Regex("[\\\\/:*?\"<>|]"), "_")
        // Trailing dots are removed after trimming. Example: "..." becomes empty and falls back to
        // "medley".
        val trimmed = replaced.trim().trimEnd('.')
        return trimmed.ifEmpty { "medley" }
    }
}
