/*
 * Cleans lyric text for display with two regex passes.
 */
package com.zenvibex.audio.lyric

/**
 * Java's \p{Punct} adds ASCII symbols such as $ or + that \p{P} does not cover.
 */
private val punctuation = Regex("""[\p{P}\p{Punct}]""")
private val spaces = Regex("""\s+""")

/**
 * Drops punctuation marks, ASCII and CJK alike, for display, collapses the spaces and trims.
 */
fun stripDisplayPunctuation(text: String): String =
    text.replace(punctuation, "").replace(spaces, " ").trim()
