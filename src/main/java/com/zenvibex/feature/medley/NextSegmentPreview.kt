package com.zenvibex.feature.medley

import com.zenvibex.core.model.medley.segmenter.SegmentType

/**
 * 下一段预取信息
 *
 * @param index 段索引
 * @param songTitle 歌曲标题
 * @param artist 艺术家
 * @param segmentType 段落类型
 * @param cutInPointMs 入点时间（毫秒）
 * @param cutOutPointMs 出点时间（毫秒）
 * @param lyricLines 歌词文本行
 * @param confidence 检测置信度
 * @param isLastSegment 是否为最后一段
 */
data class NextSegmentPreview(
    val index: Int,
    val songTitle: String,
    val artist: String,
    val segmentType: SegmentType,
    val cutInPointMs: Long,
    val cutOutPointMs: Long,
    val lyricLines: List<String>,
    val confidence: Float,
    val isLastSegment: Boolean = false
)
