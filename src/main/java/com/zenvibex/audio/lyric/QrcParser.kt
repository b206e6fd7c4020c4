/*
 * Reads QRC lyrics in three regex passes: the LyricContent attribute is cut out of the XML and
 * unescaped, each "[start,duration]" line is split into timed words, and the lines are sorted by
 * start. parse then joins each line's words into one plain LyricLine.
 */
package com.zenvibex.audio.lyric

data class LyricWord(val text: String, val startTimeMs: Long, val durationMs: Long)

data class WordLine(val startTimeMs: Long, val durationMs: Long, val words: List<LyricWord>)

/**
 * Parses QRC lyric XML as the lyrics cache holds it: plain XML whose `LyricContent` attribute
 * holds lines `[start,duration]word(start,duration)word(start,duration)…`.
 */
class QrcParser {
    /**
     * The lazy match ends at the first quote followed by the tag's close, and unescaping comes
     * only afterwards, so a &quot; inside the lyrics can't end it.
     */
    private val content = Regex("""LyricContent="(.*?)"\s*/?>""", RegexOption.DOT_MATCHES_ALL)
    /**
     * A line's text runs to the next "[" or line break; a tag such as "[ti:…]" has no digits and
     * is not matched.
     */
    private val line = Regex("""\[(\d+),(\d+)]([^\[\r\n]*)""")
    private val word = Regex("""([^()]*)\((\d+),(\d+)\)""")

    fun parse(rawXml: String): LyricResult =
        LyricResult(parseWordLines(rawXml).map { l -> LyricLine(l.startTimeMs, l.words.joinToString("") { it.text }.trim()) })

    fun parseWordLines(rawXml: String): List<WordLine> {
        val body = content.find(rawXml)?.groupValues?.get(1)?.let(::unescapeXml) ?: return emptyList()
        return line.findAll(body).map { m ->
            val words = word.findAll(m.groupValues[3]).map {
                LyricWord(it.groupValues[1], it.groupValues[2].toLong(), it.groupValues[3].toLong())
            }.toList()
            WordLine(m.groupValues[1].toLong(), m.groupValues[2].toLong(), words)
        }.sortedBy { it.startTimeMs }.toList()
    }

    /**
     * A single pass, so "&amp;lt;" becomes "&lt;", not "<".
     */
    private fun unescapeXml(s: String): String =
        Regex("""&(#x[0-9a-fA-F]+|#\d+|quot|apos|lt|gt|amp);""").replace(s) { m ->
            when (val e = m.groupValues[1]) {
                "quot" -> "\""
                "apos" -> "'"
                "lt" -> "<"
                "gt" -> ">"
                "amp" -> "&"
                else -> String(Character.toChars(if (e[1] == 'x') e.substring(2).toInt(16) else e.substring(1).toInt()))
            }
        }
}
