/*
 * Renders a medley to a WAV file on the IO dispatcher: the mix stream is wrapped in a
 * byte-counting stream that reports progress, and AudioSystem writes it with the mix's frame
 * count, so the file's length is known up front. Any failure, including an unsupported format or
 * an empty medley, comes back as a failed Result.
 */
package com.zenvibex.core.audio.medley

import com.zenvibex.core.model.medley.MedleySequence
import java.io.File
import java.io.FilterInputStream
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Writes a medley's mix to an audio file.
 */
class MedleyExporter {

    fun isFormatSupported(format: String): Boolean = format == "wav"

    suspend fun export(
        sequence: MedleySequence,
        outputFile: File,
        format: String,
        onProgress: (Float) -> Unit,
    ): Result<File> = withContext(Dispatchers.IO) {
        runCatching {
            require(isFormatSupported(format)) { "不支持的导出格式：$format" }
            require(sequence.segments.isNotEmpty()) { "串烧没有片段" }
            // Building the stream already fails on a missing or undecodable file, before the
            // output file is touched.
            MedleyMixStream(sequence.segments, MedleyPlan.of(sequence)).use { mix ->
                val totalBytes = (mix.totalFrames * 4).coerceAtLeast(1L)
                val counting = object : FilterInputStream(mix) {
                    var bytes = 0L
                    var reported = 0f

                    override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, len).also { n ->
                        if (n > 0) bytes += n
                        val progress = bytes.toFloat() / totalBytes
                        // Reported in steps of 1 %.
                        if (progress - reported >= 0.01f) {
                            reported = progress
                            onProgress(progress)
                        }
                    }
                }
                onProgress(0f)
                outputFile.absoluteFile.parentFile?.mkdirs()
                AudioSystem.write(AudioInputStream(counting, MIX_FORMAT, mix.totalFrames), AudioFileFormat.Type.WAVE, outputFile)
            }
            // Sent after the stream is closed, since reports in 1 % steps may stop short of 1.
            onProgress(1f)
            outputFile
        }
    }
}
