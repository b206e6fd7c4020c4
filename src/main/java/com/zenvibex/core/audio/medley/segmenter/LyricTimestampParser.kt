/*
 * Turns the inside of an LRC time tag into milliseconds with one anchored regex.
 */
package com.zenvibex.core.audio.medley.segmenter

/**
 * Reads an LRC time tag's body, `mm:ss`, `mm:ss.xx` or `mm:ss.xxx`, as milliseconds.
 */
class LyricTimestampParser {
    private val pattern = Regex("""(\d+):(\d{1,2})(?:[.:](\d{1,3}))?""")

    /** The tag's time in milliseconds, or null when [tag] (without brackets) is no time tag. */
    fun parse(tag: String): Long? {
        // The whole tag must match; the fraction may follow a dot or a colon.
        val m = pattern.matchEntire(tag.trim()) ?: return null
        val (min, sec, frac) = m.destructured
        // "5" is 500 ms, "05" 50 ms, "005" 5 ms.
        val fracMs = if (frac.isEmpty()) 0L else frac.padEnd(3, '0').toLong()
        // "01:23.45" gives 60,000 + 23,000 + 450 = 83,450.
        return min.toLong() * 60_000L + sec.toLong() * 1000L + fracMs
    }
}
