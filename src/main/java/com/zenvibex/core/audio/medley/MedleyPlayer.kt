/*
 * Drives medley playback on a daemon thread and single-song previews on the IO dispatcher, both
 * through playOnLine, which feeds a MedleyMixStream to a sound line. Each run has a Session whose
 * stopped flag ends it; stop marks the current session, resets the state and joins its thread. The
 * state flows are written under lock, and each callback checks its own session first, so an old
 * run's late update can't overwrite newer state. prepare must come before play, which does nothing
 * otherwise.
 */
package com.zenvibex.core.audio.medley

import com.zenvibex.core.audio.player.PlaybackState
import com.zenvibex.core.common.AppLogger
import com.zenvibex.core.common.LogCategory
import com.zenvibex.core.model.medley.MedleySegment
import com.zenvibex.core.model.medley.MedleySequence
import java.io.File
import javax.sound.sampled.AudioSystem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Plays a medley's mix (the same as [MedleyExporter] writes) on the sound card through
 * javax.sound.sampled, and previews spans of single songs.
 */
class MedleyPlayer {

    /**
     * Which segment's cut point a preview belongs to, and whether it is still sounding.
     */
    data class PreviewState(
        val segmentId: String = "",
        val cutPointMs: Long = 0L,
        val isCutIn: Boolean = true,
        val isPlaying: Boolean = false,
    )

    /** One run on the line; [stopped] ends it. */
    private class Session {
        /**
         * Set by stop on the caller's thread and polled by the playback loop.
         */
        @Volatile var stopped = false
        var thread: Thread? = null
    }

    private val lock = Any()
    private var sequence: MedleySequence? = null
    @Volatile private var session: Session? = null
    @Volatile private var previewSession: Session? = null

    private val _plan = MutableStateFlow<MedleyPlan?>(null)
    val plan: StateFlow<MedleyPlan?> = _plan.asStateFlow()
    private val _totalDurationMs = MutableStateFlow(0L)
    val totalDurationMs: StateFlow<Long> = _totalDurationMs.asStateFlow()
    private val _currentPositionMs = MutableStateFlow(0L)
    val currentPositionMs: StateFlow<Long> = _currentPositionMs.asStateFlow()
    private val _currentSegmentIndex = MutableStateFlow(0)
    val currentSegmentIndex: StateFlow<Int> = _currentSegmentIndex.asStateFlow()
    private val _segmentRemainingMs = MutableStateFlow(0L)
    val segmentRemainingMs: StateFlow<Long> = _segmentRemainingMs.asStateFlow()
    private val _playbackState = MutableStateFlow(PlaybackState.IDLE)
    val playbackState: StateFlow<PlaybackState> = _playbackState.asStateFlow()
    private val _completion = MutableStateFlow(false)
    val completion: StateFlow<Boolean> = _completion.asStateFlow()
    private val _previewState = MutableStateFlow(PreviewState())
    val previewState: StateFlow<PreviewState> = _previewState.asStateFlow()

    /** The playback position now, in medley milliseconds. */
    val currentMs: Long get() = _currentPositionMs.value

    /** Stops what plays, builds the plan of [sequence] and goes back to its start. */
    suspend fun prepare(sequence: MedleySequence) {
        // Both runs end first; their late callbacks then see them stopped and leave the new state
        // alone.
        stop()
        stopPreview()
        val plan = MedleyPlan.of(sequence)
        synchronized(lock) {
            this.sequence = sequence
            _plan.value = plan
            _totalDurationMs.value = plan.totalDurationMs
            _completion.value = false
            setPosition(plan, 0L)
        }
    }

    /** Plays the prepared medley in the background, from its start. */
    fun play() {
        val seq = sequence ?: return
        val plan = _plan.value ?: return
        stop()
        val run = Session()
        session = run
        run.thread = Thread({
            val completed = runCatching {
                // The position is written only while this run is current, so a stop that has just
                // reset it to 0 is not undone.
                playOnLine(MedleyMixStream(seq.segments, plan), run) { ms ->
                    synchronized(lock) { if (!run.stopped) setPosition(plan, ms) }
                }
            }.onFailure { AppLogger.e(LogCategory.MEDLEY, TAG, "播放失败", it) }.getOrDefault(true)
            // The end state is set only if no stop came in meanwhile.
            synchronized(lock) {
                if (!run.stopped && completed) {
                    setPosition(plan, plan.totalDurationMs)
                    _playbackState.value = PlaybackState.COMPLETED
                    _completion.value = true
                }
            }
        }, "medley-player").apply { isDaemon = true }
        // Set before the thread starts, so a run that ends at once leaves COMPLETED, not PLAYING.
        _playbackState.value = PlaybackState.PLAYING
        run.thread?.start()
    }

    /** Ends playback and closes the line; may be called from any thread. */
    fun stop() {
        val run = synchronized(lock) {
            session.also {
                it?.stopped = true
                session = null
                _playbackState.value = PlaybackState.IDLE
                // The position goes back to 0 of the prepared plan; with no plan, it is left as
                // is.
                _plan.value?.let { plan -> setPosition(plan, 0L) }
            }
        }
        // Joined outside the lock, since the playback thread takes the lock in its callbacks; a
        // thread never waits for itself, and the wait is at most 2 s.
        run?.thread?.takeIf { it !== Thread.currentThread() }?.join(JOIN_TIMEOUT_MS)
    }

    /** Plays [durationMs] of [filePath] from [startMs]; [previewState] reports it while it plays. */
    suspend fun previewSegment(
        filePath: String,
        startMs: Long,
        durationMs: Long,
        segmentId: String,
        cutPointMs: Long,
        isCutIn: Boolean,
    ) = withContext(Dispatchers.IO) {
        // An earlier preview is only marked stopped, not waited for.
        stopPreview()
        val run = Session().also { previewSession = it }
        _previewState.value = PreviewState(segmentId, cutPointMs, isCutIn, isPlaying = true)
        try {
            val format = AudioSystem.getAudioFileFormat(File(filePath))
            // frameLength is AudioSystem.NOT_SPECIFIED when the file doesn't say, and then only
            // durationMs limits the span.
            val songMs = if (format.frameLength > 0) (format.frameLength * 1000L / format.format.frameRate).toLong() else Long.MAX_VALUE
            // E.g. start 60,000 ms, duration 15,000, song 70,000: the span ends at 70,000, so 10 s
            // play; a start past the end gives an empty span.
            val endMs = minOf(startMs + durationMs, songMs).coerceAtLeast(startMs)
            val segment = MedleySegment(
                songId = segmentId, songTitle = "", artist = "", bpm = 0f, energyLevel = 0f,
                filePath = filePath, cutInPointMs = startMs, cutOutPointMs = endMs,
            )
            // A one-segment medley starting at 0 lets the preview reuse the mix path.
            val sequence = MedleySequence(segmentId, "", listOf(segment))
            playOnLine(MedleyMixStream(sequence.segments, MedleyPlan.of(sequence)), run) {}
        } catch (e: Exception) {
            AppLogger.e(LogCategory.MEDLEY, TAG, "预览失败", e)
        } finally {
            synchronized(lock) {
                // Only the newest preview clears the flag, so an older one ending late can't
                // switch off a newer one's.
                if (previewSession === run) _previewState.update { it.copy(isPlaying = false) }
            }
        }
    }

    fun stopPreview() {
        previewSession?.stopped = true
        _previewState.update { it.copy(isPlaying = false) }
    }

    /**
     * The index is the last segment begun by ms, so in an overlap it is the incoming one: with
     * spans 0–30,000 and 26,000–46,000, ms 27,000 gives index 1 and 19,000 ms remaining.
     */
    private fun setPosition(plan: MedleyPlan, ms: Long) {
        val index = plan.plans.indexOfLast { it.startMs <= ms }.coerceAtLeast(0)
        _currentPositionMs.value = ms
        _currentSegmentIndex.value = index
        _segmentRemainingMs.value = ((plan.plans.getOrNull(index)?.endMs ?: 0L) - ms).coerceAtLeast(0L)
    }

    /**
     * Writes [mix] to a line until its end or until [run] is stopped, reporting the position;
     * true when it played to the end.
     */
    private fun playOnLine(mix: MedleyMixStream, run: Session, onPosition: (Long) -> Unit): Boolean = mix.use {
        val line = AudioSystem.getSourceDataLine(MIX_FORMAT)
        line.open(MIX_FORMAT)
        try {
            line.start()
            val startNs = System.nanoTime()
            // The position is the line's, but never ahead of the clock: a device that takes data
            // faster than it plays (ALSA's null plugin) is held to real time, and so is the writer.
            fun position(): Long = minOf(framesToMs(line.longFramePosition), (System.nanoTime() - startNs) / 1_000_000L)
            val buf = ByteArray(CHUNK_BYTES)
            var written = 0L
            while (!run.stopped) {
                val n = mix.read(buf, 0, buf.size)
                if (n < 0) break
                var off = 0
                // write may take only part of the chunk; the rest is retried until it is done or
                // the run is stopped.
                while (off < n && !run.stopped) off += line.write(buf, off, n - off)
                written += n / 4
                val ahead = framesToMs(written) - position()
                // E.g. 700 ms written at position 400 sleeps 100 ms.
                if (ahead > MAX_AHEAD_MS) Thread.sleep(ahead - MAX_AHEAD_MS)
                onPosition(position())
            }
            // Once the whole mix is written, this waits in 20 ms ticks for the line to play it out
            // before the end is reported.
            val endMs = framesToMs(mix.totalFrames)
            while (!run.stopped && position() < endMs) {
                onPosition(position())
                Thread.sleep(TICK_MS)
            }
            // False when stopped, so play reports no completion.
            !run.stopped
        } finally {
            // Runs on stop and failure too; flush drops whatever is still queued on the line.
            line.stop()
            line.flush()
            line.close()
        }
    }

    private companion object {
        const val TAG = "MedleyPlayer"
        /**
         * 100 ms of mix per write.
         */
        const val CHUNK_BYTES = 4_410 * 4
        const val MAX_AHEAD_MS = 200L
        const val TICK_MS = 20L
        const val JOIN_TIMEOUT_MS = 2_000L
    }
}
