package com.zenvibex.core.model.medley.segmenter

/**
 * FULL is the whole song; CHORUS a window cut around its chorus.
 */
enum class SegmentType { FULL, CHORUS }
