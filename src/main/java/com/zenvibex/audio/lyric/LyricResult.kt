/*
 * Plain holders for parsed lyrics: one start time and one text per line.
 */
package com.zenvibex.audio.lyric

data class LyricLine(val startTimeMs: Long, val text: String)

/**
 * A song's lyric lines, sorted by time.
 */
data class LyricResult(val lines: List<LyricLine>)
