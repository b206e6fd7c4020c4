/*
 * Holds the shared mix format, ms/frame conversions and decoding, and the mixing stream that both
 * export and playback read. The stream mixes lazily in 100 ms blocks: each read hands out the rest
 * of the current block, and a new block is mixed only once that block is used up. Each segment's
 * file is opened on first need and closed once the timeline passes its end.
 */
package com.zenvibex.core.audio.medley

import com.zenvibex.core.model.medley.MedleySegment
import com.zenvibex.core.model.medley.TransitionCurve
import java.io.File
import java.io.IOException
import java.io.InputStream
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem

/** The mix's PCM: 44.1 kHz, 16-bit, stereo, little-endian. */
internal val MIX_FORMAT = AudioFormat(44_100f, 16, 2, true, false)

/**
 * 44.1 frames per millisecond, truncated: 1,000 ms is 44,100 frames, and 1 ms is 44.
 */
internal fun msToFrames(ms: Long): Long = ms * 441L / 10L

/**
 * Truncates too: 441 frames are 10 ms, and 440 are 9.
 */
internal fun framesToMs(frames: Long): Long = frames * 10L / 441L

/** Opens [file] decoded and converted to [format] (rate, channels and sample size). */
internal fun openPcm(file: File, format: AudioFormat): AudioInputStream {
    if (!file.isFile) throw IOException("文件不存在：${file.path}")
    return try {
        // The inner stream decodes the file and the outer one converts it; any failure becomes an
        // IOException naming the path.
        AudioSystem.getAudioInputStream(format, AudioSystem.getAudioInputStream(file))
    } catch (e: Exception) {
        throw IOException("无法解码：${file.path}", e)
    }
}

/**
 * The mix of [segments] laid out by [plan], as a stream of [MIX_FORMAT] PCM. Each segment's file is
 * read from its cut-in as the stream reaches its start; in an overlap the incoming segment fades
 * in along its transition's curve while the outgoing one fades out, and the sum is clipped to 16
 * bits.
 */
internal class MedleyMixStream(
    private val segments: List<MedleySegment>,
    private val plan: MedleyPlan,
) : InputStream() {
    val totalFrames: Long = msToFrames(plan.totalDurationMs)
    private val startFrames = plan.plans.map { msToFrames(it.startMs) }
    private val endFrames = plan.plans.map { msToFrames(it.endMs) }
    /**
     * Null until the timeline reaches the segment, and null again once it has passed.
     */
    private val sources = arrayOfNulls<AudioInputStream>(segments.size)
    private var frame = 0L
    private var block = ByteArray(0)
    private var blockPos = 0

    init {
        // Fails at once, before any sound, when a file is missing or can't be decoded.
        segments.forEach { openPcm(File(it.filePath), MIX_FORMAT).close() }
    }

    override fun read(): Int {
        val one = ByteArray(1)
        return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xff
    }

    /**
     * A call may return fewer than len bytes, never more than is left of the current block.
     */
    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (len == 0) return 0
        if (blockPos >= block.size) {
            if (frame >= totalFrames) return -1
            block = mixBlock()
            blockPos = 0
        }
        val n = minOf(len, block.size - blockPos)
        System.arraycopy(block, blockPos, b, off, n)
        blockPos += n
        return n
    }

    override fun close() {
        sources.indices.forEach { closeSource(it) }
    }

    private fun mixBlock(): ByteArray {
        val count = minOf(BLOCK_FRAMES.toLong(), totalFrames - frame).toInt()
        val acc = DoubleArray(count * 2)
        val buf = ByteArray(count * 4)
        for (i in segments.indices) {
            val s = startFrames[i]
            val e = endFrames[i]
            // A segment wholly before this block is done, so its file is closed.
            if (e <= frame) {
                closeSource(i)
                continue
            }
            if (s >= frame + count) continue
            // E.g. a block at frames 44,100–48,509 and a segment starting at 46,000 take 2,510
            // frames from it, if it ends later.
            val from = maxOf(s, frame)
            val frames = (minOf(e, frame + count) - from).toInt()
            // Each segment is read in order, block by block, so its open stream always stands at
            // the next frame needed.
            readFully(sources[i] ?: open(i), buf, frames * 4)
            // Overlap with the segment before (fade in) and the one after (fade out).
            val fadeIn = if (i > 0) endFrames[i - 1] - s else 0L
            // Both are 0 at the ends of the medley and next to a CUT.
            val fadeOut = if (i + 1 < segments.size) e - startFrames[i + 1] else 0L
            for (k in 0 until frames) {
                val t = from + k
                var gain = 1.0
                // The +0.5 samples the curve at the frame's centre: a 4-frame fade gets x = 0.125,
                // 0.375, 0.625, 0.875.
                if (t - s < fadeIn) gain *= curve(i, (t - s + 0.5) / fadeIn)
                // The outgoing gain uses the next segment's curve at the same x, so the two gains
                // sum to 1 in every frame of the overlap.
                if (e - t <= fadeOut) gain *= 1.0 - curve(i + 1, (t - (e - fadeOut) + 0.5) / fadeOut)
                val o = ((t - frame) * 2).toInt()
                for (c in 0..1) {
                    val j = (k * 2 + c) * 2
                    val sample = (buf[j].toInt() and 0xff) or (buf[j + 1].toInt() shl 8)
                    acc[o + c] += sample * gain
                }
            }
        }
        val out = ByteArray(count * 4)
        for (j in acc.indices) {
            // Loud overlapping segments can exceed 16 bits; the sum is clipped, not wrapped.
            val v = acc[j].toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            out[j * 2] = v.toByte()
            out[j * 2 + 1] = (v shr 8).toByte()
        }
        frame += count
        return out
    }

    private fun curve(index: Int, x: Double): Double = when (segments[index].transitionIn.curve) {
        TransitionCurve.LINEAR -> x
        // Smoothstep, 3x² − 2x³: x = 0.25 gives 0.15625, and 0.5 stays 0.5.
        TransitionCurve.S_CURVE -> x * x * (3 - 2 * x)
    }

    private fun open(i: Int): AudioInputStream {
        val stream = openPcm(File(segments[i].filePath), MIX_FORMAT)
        // The decoded stream can't seek, so the cut-in is skipped by reading; a file shorter than
        // its cut-in is left at its end and then reads as silence.
        var skip = msToFrames(segments[i].cutInPointMs) * 4
        val scratch = ByteArray(BLOCK_FRAMES * 4)
        while (skip > 0) {
            val r = stream.read(scratch, 0, minOf(skip, scratch.size.toLong()).toInt())
            if (r < 0) break
            skip -= r
        }
        sources[i] = stream
        return stream
    }

    private fun closeSource(i: Int) {
        sources[i]?.close()
        sources[i] = null
    }

    /** Reads [n] bytes, with silence past the end of the file. */
    private fun readFully(stream: AudioInputStream, buf: ByteArray, n: Int) {
        var got = 0
        while (got < n) {
            val r = stream.read(buf, got, n - got)
            if (r <= 0) break
            got += r
        }
        buf.fill(0, got, n)
    }

    private companion object {
        const val BLOCK_FRAMES = 4_410
    }
}
