/*
 * Turns LRC text into time-sorted lyric lines: the leading bracket tags of each input line are
 * peeled off one by one, and each tag that LyricTimestampParser reads as a time adds one line
 * carrying the remaining text.
 */
package com.zenvibex.audio.lyric

import com.zenvibex.core.audio.medley.segmenter.LyricTimestampParser

/**
 * Parses LRC text. Each time tag gives a line, so several tags before one text give several
 * lines; tags such as `[ti:…]` give none.
 */
class LrcParser(private val timestampParser: LyricTimestampParser = LyricTimestampParser()) {
    private val leadingTag = Regex("""^\[([^\]]*)]""")

    fun parse(text: String): LyricResult {
        val lines = mutableListOf<LyricLine>()
        for (raw in text.lineSequence()) {
            var rest = raw.trim()
            val times = mutableListOf<Long>()
            while (true) {
                val tag = leadingTag.find(rest) ?: break
                timestampParser.parse(tag.groupValues[1])?.let { times += it }
                // Tags are taken only from the front, so "[00:12.00][01:30.50]Hi" gives lines at
                // 12,000 and 90,500 ms, both reading "Hi".
                rest = rest.substring(tag.range.last + 1)
            }
            times.forEach { lines += LyricLine(it, rest.trim()) }
        }
        return LyricResult(lines.sortedBy { it.startTimeMs })
    }
}
