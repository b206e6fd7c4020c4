package com.zenvibex.feature.medley

import com.zenvibex.audio.lyric.LyricResult
import com.zenvibex.audio.lyric.WordLine

// ============================================================
// 详细歌词数据类
// ============================================================

/**
 * 段级歌词数据
 *
 * @param segmentIndex 段落索引
 * @param songTitle 歌曲标题
 * @param lyric 歌词
 * @param wordLines 逐字歌词（可能为 null）
 */
data class MedleySegmentLyrics(
    val segmentIndex: Int,
    val songTitle: String,
    val lyric: LyricResult,
    val wordLines: List<WordLine>?
)
