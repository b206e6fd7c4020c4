/*
 * Finds and parses a song's LRC file on the IO dispatcher, returning any failure as a failed
 * Result.
 */
package com.zenvibex.core.data.repository

import com.zenvibex.audio.lyric.LrcParser
import com.zenvibex.audio.lyric.LyricResult
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads a song's lyrics from the `.lrc` file with the audio file's name beside it.
 */
class LyricRepository(private val lrcParser: LrcParser = LrcParser()) {

    suspend fun loadLyric(songId: String, filePath: String): Result<LyricResult> = withContext(Dispatchers.IO) {
        runCatching {
            val audio = File(filePath)
            // "/music/A - B.wav" looks for "/music/A - B.lrc".
            val lrc = File(audio.absoluteFile.parentFile, audio.nameWithoutExtension + ".lrc")
            if (filePath.isBlank() || !lrc.isFile) throw FileNotFoundException("没有歌词：$songId")
            lrcParser.parse(lrc.readText(Charsets.UTF_8)).also {
                // An LRC file with no time tags counts as missing lyrics, not as an empty result.
                if (it.lines.isEmpty()) throw IllegalStateException("歌词为空：$songId")
            }
        }
    }
}
