/*
 * Scans a folder tree for WAV files and turns each into a Song by decoding it once. One pass over
 * 16-bit PCM yields the duration, an RMS energy level and a 10 ms energy envelope, from which
 * tempo estimates the BPM by autocorrelation. Artist and title come from the file name.
 */
package com.zenvibex.core.data.repository

import com.zenvibex.core.model.Song
import java.io.File
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * The music library: the WAV files under [musicDir], decoded with javax.sound.sampled.
 */
class MusicRepository(private val musicDir: File) {

    /** Emits every decodable `.wav` under [musicDir], in name order; a file that can't be decoded is left out. */
    fun getAllSongs(): Flow<List<Song>> = flow {
        // Recursive; the extension check ignores case, and the order is by path relative to
        // musicDir.
        val files = musicDir.walkTopDown()
            .filter { it.isFile && it.extension.equals("wav", ignoreCase = true) }
            .sortedBy { it.relativeTo(musicDir).path }
            .toList()
        emit(files.mapNotNull { runCatching { analyze(it) }.getOrNull() })
    }.flowOn(Dispatchers.IO)

    private fun analyze(file: File): Song = AudioSystem.getAudioInputStream(file).use { source ->
        val rate = source.format.sampleRate
        val channels = source.format.channels
        // Converted to 16-bit signed little-endian at the file's own rate and channels, so the
        // loop below reads every sample the same way.
        val pcm = AudioSystem.getAudioInputStream(AudioFormat(rate, 16, channels, true, false), source)
        // Short-frame energies (10 ms) of the mono mix, and the sum of squares for the RMS.
        val hop = (rate / 100).toInt().coerceAtLeast(1)
        val energies = mutableListOf<Double>()
        var frameEnergy = 0.0
        var inFrame = 0
        var sumSquares = 0.0
        var frames = 0L
        pcm.use { stream ->
            val buf = ByteArray(4096 * channels * 2)
            while (true) {
                val n = stream.read(buf)
                if (n < 0) break
                var i = 0
                while (i + channels * 2 <= n) {
                    var mono = 0.0
                    for (c in 0 until channels) {
                        // Samples are scaled to −1..1; the sum of squares covers every channel,
                        // while the mono mix averages them.
                        val s = ((buf[i].toInt() and 0xff) or (buf[i + 1].toInt() shl 8)) / 32768.0
                        sumSquares += s * s
                        mono += s / channels
                        i += 2
                    }
                    frameEnergy += mono * mono
                    frames++
                    if (++inFrame == hop) {
                        energies += frameEnergy
                        frameEnergy = 0.0
                        inFrame = 0
                    }
                }
            }
        }
        val name = file.nameWithoutExtension
        val artist = name.substringBefore(" - ", "")
        // "Artist - Title" splits at the first " - "; without one, the artist is empty and the
        // whole name is the title.
        val title = if (name.contains(" - ")) name.substringAfter(" - ") else name
        Song(
            id = file.relativeTo(musicDir).path,
            title = title,
            artist = artist,
            durationMs = (frames * 1000L / rate).toLong(),
            bpm = tempo(energies, rate / hop),
            energyLevel = if (frames == 0L) 0f else sqrt(sumSquares / (frames * channels)).toFloat(),
            filePath = file.absolutePath,
        )
    }

    /**
     * The tempo from the onset envelope (rises of the short-frame energy), autocorrelated over
     * 60..200 BPM; 0 when there is no beat.
     */
    private fun tempo(energies: List<Double>, framesPerSecond: Float): Float {
        val onsets = DoubleArray(energies.size) { i -> if (i == 0) 0.0 else (energies[i] - energies[i - 1]).coerceAtLeast(0.0) }
        // Lags in envelope frames: at 100 per second, 30 frames is 200 BPM and 100 frames is 60
        // BPM.
        val minLag = (framesPerSecond * 60f / 200f).toInt().coerceAtLeast(1)
        val maxLag = (framesPerSecond * 60f / 60f).toInt()
        // Under about a second of audio there is no full lag range, so no tempo.
        if (maxLag >= onsets.size) return 0f
        fun corr(lag: Int): Double = (0 until onsets.size - lag).sumOf { onsets[it] * onsets[it + lag] }
        val scores = (minLag..maxLag).associateWith { corr(it) }
        val (best, score) = scores.maxBy { it.value }
        if (score <= 1e-9) return 0f
        // Parabolic interpolation between the neighbouring lags refines the period.
        val left = scores[best - 1] ?: score
        val right = scores[best + 1] ?: score
        val denom = left - 2 * score + right
        // Only a true peak (a denominator below 0) is refined, and since the best score is the
        // largest, the shift stays within half a lag.
        val shift = if (denom < 0) 0.5 * (left - right) / denom else 0.0
        // E.g. a best lag of 50 frames at 100 per second with no shift gives 120 BPM.
        return (60.0 * framesPerSecond / (best + shift)).toFloat()
    }
}
